// Stand-in for the host's user identity.
package com.qualara.ae.security;

public class User {

	private final String name;

	public User(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

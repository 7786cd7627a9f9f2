// Stand-in for the text engine's page of query results.
package com.ibm.spss.textanalytics;

import java.util.List;

public class PagedResult<T> {

	private final List<T> list;

	public PagedResult(List<T> list) {
		this.list = list;
	}

	public List<T> getList() {
		return list;
	}
}

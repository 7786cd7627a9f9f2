// Stand-in for the host's localized error: the message comes from the id's resource bundle, else the code.
package com.qualara.utilities.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class LocException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LocException(LocMsgId id) {
		super(message(id));
	}

	public LocException(LocMsgId id, Throwable cause, Object... args) {
		super(message(id, args), cause);
	}

	private static String message(LocMsgId id, Object... args) {
		try {
			return id.getCode() + ": "
					+ MessageFormat.format(ResourceBundle.getBundle(id.getBundleName()).getString(id.getCode()), args);
		} catch (RuntimeException e) {
			return id.getCode();
		}
	}
}

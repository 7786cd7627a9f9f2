// Stand-in for the host's localized message id.
package com.qualara.utilities.i18n;

public interface LocMsgId {

	String getCode();

	String getSubCode();

	String getBundleName();
}

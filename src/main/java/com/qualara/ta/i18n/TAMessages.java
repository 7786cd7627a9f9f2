/*
 * Enumerates localizable message ids for text analytics, each carrying a code and an optional
 * subcode. Every constant registers itself in a static lookup map while it is constructed, so
 * fromCode can map a code string back to its constant.
 */
package com.qualara.ta.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

// Localizable message ids in the Text Analytics area.
public enum TAMessages implements LocMsgId {
    TA_EXECUTION_FAILED("AEQAE2000E", "500"),
    TA_INVALID_EXECUTION_PLAN("AEQAE2001E", "400");

    public static final String COPYRIGHT =
            "Acme Confidential " +
            "OCO Source Materials " +
            "Acme Products: Analytic Server " +
            "(C) Copyright Acme Corp. 2012 " +
            "The source code for this program is not published or otherwise divested " +
            "of its trade secrets, irrespective of what has been deposited with the " +
            "U.S. Copyright Office.";

    /**
     * The map lives in a nested holder class because an enum constructor may not read the enum's
     * own static fields. The holder is initialized on the first put.
     */
    private static final class CodesCache {
        static HashMap<String, TAMessages> code2Enum = new HashMap<String, TAMessages>();
    }

    private String code;
    private String subCode;

    TAMessages(String code) {
        this(code, null);
    }

    TAMessages(String code, String subCode) {
        this.code = code;
        this.subCode = subCode;
        // Registration happens in constant order, so a duplicate code would map to the later
        // constant.
        CodesCache.code2Enum.put(code, this);
    }

    public String getCode() {
        return code;
    }

    public String getSubCode() {
        return subCode;
    }

    /**
     * The bundle name is the fully qualified enum class name, com.qualara.ta.i18n.TAMessages.
     */
    public String getBundleName() {
        return getClass().getName();
    }

    /**
     * Returns null for an unknown code; for example "AEQAE2001E" gives TA_INVALID_EXECUTION_PLAN.
     */
    public static TAMessages fromCode(String code) {
        TAMessages msgId = CodesCache.code2Enum.get(code);
        return msgId;
    }
}

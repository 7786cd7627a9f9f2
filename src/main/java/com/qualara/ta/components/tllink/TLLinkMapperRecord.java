/*
 * Holds five values fixed at construction and exposes them through the Record interface as fields
 * indexed 0 to 4, wrapping the stored value in a new DataVal object on each getField call.
 */
package com.qualara.ta.components.tllink;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

public class TLLinkMapperRecord implements Record {

    private String topTerms;
    private String typePattern;
    private String termPattern;
    private long   nbD;
    private String listPath;


    public TLLinkMapperRecord (String topTerms, String typePattern, String termPattern, long nbD, String listPath) {
        this.topTerms = topTerms;
        this.typePattern = typePattern;
        this.termPattern = termPattern;
        this.nbD = nbD;
        this.listPath = listPath;
    }

    @Override
    public int getNumFields () {
        // Must stay equal to the number of positions getField handles.
        return 5;
    }

    @Override
    public DataVal getField (int pos) {
        if (pos == 0) {
            return new StringVal (this.topTerms);
        } else if (pos == 1) {
            return new StringVal (this.typePattern);
        } else if (pos == 2) {
            return new StringVal (this.termPattern);
        } else if (pos == 3) {
            // The long nbD is handed to IntVal unchanged.
            return new IntVal (this.nbD);
        } else if (pos == 4) {
            return new StringVal (this.listPath);
        }
        // Any position outside 0 to 4, including negatives, returns null instead of throwing.
        return null;
    }
}

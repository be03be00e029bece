/*
 * Public-field record for one document: identifiers, codes, raw and signed bytes, path and numeric
 * type fields. MuhurSigner drops the whole array on failure by nulling RecordObjects.
 */
package solnonix;

public class RecordObject {

    public long RecordId;
    public String RecordNumber;
    public String GeneratedKey;
    public String ConfirmationCode;
    public String ConfirmationText;
    public int RecordProductionType;
    public byte[] Data;
    public byte[] SignedData;
    public String Path;
    public int RecordTypeId;
    public int IsNotSignCount;
    public int Language;
    public int RecordCategory;
    public int ProducerId;
    public boolean IsHasSign;
}

/*
 * Mutable carrier for one signing request and its outcome; MuhurSigner fills Data and HasSign on
 * success, and HasError, Message and ErrorMessage on failure.
 */
package solnonix;

public class BeforeSignDTO { 
    public int SignType;
    public String Message="";
    public String KepMessage;
    public RecordObject[] RecordObjects;
    public Boolean HasError=false;
    public Boolean HasSign=false;
    public String ErrorMessage;
    public String FooterMessage;
    public Boolean SeparateUrl;
    public String Url;
    public String IdentityNumber;
    public String Hash;
    public byte[] Data;
    public byte[] SignedData;
    public byte[] KepSignedData;
    public String DataDir;
    public String PolicyFile;
    public String ESignPassword;

}

/*
 * Public-field holder for message strings and an identity number; only Message starts non-null, as
 * an empty string.
 */
package solnonix;

public class BeforeSignKepDTO {
    public String Message = "";
    public String KepMessage;
    public String HidForKepMessage;
    public String HidDetached64Data;
    public String HidForKepOutboxId ;
    public String HidForKepMessageB64 ;
    public String IdentityNumber;
}

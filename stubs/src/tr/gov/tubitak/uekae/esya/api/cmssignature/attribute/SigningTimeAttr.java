// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

import java.util.Calendar;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;

public class SigningTimeAttr implements IAttribute {

    private final Calendar time;

    public SigningTimeAttr(Calendar time) {
        this.time = time;
    }

    @Override
    public Attribute toAttribute() {
        return new Attribute(CMSAttributes.signingTime, new DERSet(new Time(time.getTime())));
    }
}

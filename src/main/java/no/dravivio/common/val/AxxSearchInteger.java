package no.dravivio.common.val;

/**
 * The integer value of an AxxIntSearchConstraint.
 */
public class AxxSearchInteger extends AxxInteger
{
    static final long serialVersionUID = -2417936380245523164L;

    public AxxSearchInteger(String cid)
    {
        super(cid);
    }
}

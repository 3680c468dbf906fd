package no.dravivio.common.val;

/**
 * The integer value of an AxxIntStepConstraint.
 */
public class AxxStepInteger extends AxxInteger
{
    static final long serialVersionUID = 7392015627781640423L;

    public AxxStepInteger(String cid)
    {
        super(cid);
    }
}

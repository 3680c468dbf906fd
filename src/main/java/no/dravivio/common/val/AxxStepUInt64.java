package no.dravivio.common.val;

/**
 * The UInt64 value of an AxxUInt64StepConstraint.
 */
public class AxxStepUInt64 extends AxxUInt64
{
    static final long serialVersionUID = -5208373516954178702L;

    public AxxStepUInt64(String cid)
    {
        super(cid);
    }
}

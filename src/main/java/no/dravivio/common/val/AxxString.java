/*
 * Holds a string value with no constraint id, since only the implicit constructor exists; getValue
 * returns what setValue stored.
 */
package no.dravivio.common.val;

/**
 * A plain string value.
 */
public class AxxString extends AxxValue
{
    static final long serialVersionUID = 5512907268734193521L;

    private String value;

    public Object getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}

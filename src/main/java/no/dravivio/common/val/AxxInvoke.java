/*
 * Serializable holder for an operation name and a flag telling whether the row is to be removed;
 * the no-argument form gives operation "invoke" without removal.
 */
package no.dravivio.common.val;

import java.io.Serializable;

public class AxxInvoke implements Serializable, Cloneable
{
    private static final long serialVersionUID = 9137742718959233924L;
    
	private String operation = "invoke";
	private boolean isRemoveRow = false;
	
	public AxxInvoke() {
		this("invoke", false);
	}

	public AxxInvoke(String operation, boolean isRemoveRow) {
		this.operation = operation;
		this.isRemoveRow = isRemoveRow;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public boolean isRemoveRow() {
		return isRemoveRow;
	}

	public void setRemoveRow(boolean isRemoveRow) {
		this.isRemoveRow = isRemoveRow;
	}
	
	/**
	 * Shows only the operation, not the remove flag.
	 */
	public String toString()
	{
        return "AxxInvoke: "+this.operation;
	}
}

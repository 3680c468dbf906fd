/*
 * Integer constraint that also carries search settings: attribute, command, convert method, class
 * name, oid, null label, extra attributes and a business key index. Legality checks come unchanged
 * from the parent. Only createValue differs: it produces an AxxSearchInteger wired to this
 * constraint and its container.
 */
package no.dravivio.common.val;

public class AxxIntSearchConstraint extends AxxIntConstraint 
{

	private static final long serialVersionUID = -4381752178583380474L;
	private String searchAttribute;  
	private String command;
	private String convertMethod;
	private String className;
	private String oid;
	private String nullLabel;
	private String additionalAttributes;
	/**
	 * Stays -1 until setBkIndex is called.
	 */
	private int bkIndex = -1;

	public AxxIntSearchConstraint(String cid) 
	{
		super(cid);
	}

	public AxxValue createValue(Object defaultValue) 
	{
		// Unlike the parent, the default is not looked up as an element name and must be a Number.
		// The container id is copied before the constraint is attached.
		AxxSearchInteger value = new AxxSearchInteger(getConstraintId());
		if (defaultValue != null) {
            value.setValue((Number)defaultValue);
        }
		value.setContainerId(getContainerId());
		value.setConstraint(this);
		return value;
	}

	public String getSearchAttribute() {
		return searchAttribute;
	}

	public String getCommand() {
		return command;
	}

	public String getConvertMethod() {
		return convertMethod;
	}

	public String getClassName() {
		return className;
	}

	public String getOid() {
		return oid;
	}

	public String getNullLabel() {
		return nullLabel;
	}

	public String getAdditionalAttrs() {
		return additionalAttributes;
	}
	
	public int getBusinessKeyIndex() {
		return bkIndex;
	}
	
	public void setSearchAttribute(String searchAttribute) {
		this.searchAttribute = searchAttribute;
	}

	public void setCommand(String command) {
		this.command = command;
	}
	
	public void setConvertMethod(String convertMethod) {
		this.convertMethod = convertMethod;
	}
	
	public void setClassName(String className) {
		this.className = className;
	}
	
	public void setOid(String oid) {
		this.oid = oid;
	}
	
	public void setNullLabel(String label) {
		this.nullLabel = label;
	}
	
	public void setAdditionalAttrs(String attrs) {
		this.additionalAttributes = attrs;
	}
	
	public void setBkIndex(int bkIdx) {
		this.bkIndex = bkIdx;
	}
}

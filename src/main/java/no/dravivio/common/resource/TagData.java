/*
 * Holds one parsed tag as a node in a tree: an Env of attributes, an optional list of child nodes
 * and an optional own tag name that otherwise falls back to the attached ResourceBuilder. Lookups
 * walk only the direct children. Cloning fills a fresh Env from these attributes and copies the
 * child list, but the child TagData objects themselves are shared.
 */
package no.dravivio.common.resource;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.Env;

public class TagData implements Cloneable {
	public static final String INTERNAL_ID = "GeneratedID";
	private Env attributes = new Env();
			private List<TagData> children; // List of TagData
			private ResourceBuilder resourceBuilder;
			/**
			 * Shared by all instances and bumped once per generated id, so the first node asked
			 * for an id without one gets GeneratedID1 and the next gets GeneratedID2.
			 */
			private static int uniqueIdCounter = 0;
			public static final String TEMPLATE_REFERENCE = "ref";
			public static final String ID = "id";
			public static final String GROUP = "group";
			private String tag;

			public Env getAttributes() {
				return attributes;
			}

			public List<TagData> getChildren() {
				return children;
			}

			public String getId() {
				// The generated id is stored back into the attributes, so later calls return the
				// same value.
				String id = attributes.getString(ID);
				if(id == null) {
					attributes
					.set(ID, id = INTERNAL_ID + (++uniqueIdCounter));
				}
				return id;
			}

			public void setId(String id) {
				attributes.set(ID, id);
			}

			public void addChild(TagData child) {
				if (children == null) {
					children = new ArrayList<TagData>();
				}
				children.add(child);
			}

			public void setAttributes(Env attributes) {
				this.attributes = attributes;
			}

			public void setChildren(List<TagData> children) {
				this.children = children;
			}

			public String getTag() {
				// With no own tag the builder's tag is used; if neither is set, the call throws a
				// NullPointerException.
				if (tag == null) {
					return resourceBuilder.getTag();
				}
				return tag;
			}

			public void setTag(String tag) {
				this.tag = tag;
			}

			public TagData getChildByTag(String childTag) {
				if (children != null) {
					for (int i = 0, s = children.size(); i < s; i++) {
						TagData td = children.get(i);
						if (td.getTag().equals(childTag)) {
							return td;
						}
					}
				}
				return null;
			}

			public TagData getChildById(String id) {
				if (children != null) {
					for (int i = 0, s = children.size(); i < s; i++) {
						TagData td = children.get(i);
						// Calling getId on each child gives every child checked so far a generated
						// id if it had none.
						if (td.getId().equals(id)) {
							return td;
						}
					}
				}
				return null;
			}

			public boolean usesTemplate() {
				return attributes.getString(TEMPLATE_REFERENCE) != null;
			}

			public ResourceBuilder getResourceBuilder() {
				return resourceBuilder;
			}

			public void setResourceBuilder(ResourceBuilder resourceBuilder) {
				this.resourceBuilder = resourceBuilder;
			}

			@Override
			public Object clone() {
				TagData newData = new TagData();
				Env atts = newData.getAttributes();
				if (atts != null) {
					atts.copy(getAttributes());
				}
				if (children != null) {
					List<TagData> childrenCopy = new ArrayList<TagData>(children);

				newData.setChildren(childrenCopy);
				}
				newData.setResourceBuilder(getResourceBuilder());
				newData.setTag(tag);
				return newData;
			}
		}

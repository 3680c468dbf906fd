/*
 * Checks TagData trees on one small tree: a root with a child whose tag comes from a
 * ResourceBuilder and a child with its own tag, id and template reference. It covers lookup of
 * children by tag and id, generated internal ids, template detection and what clone copies.
 */
package no.dravivio.common.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TagDataTest {

    @Test
    public void buildsAndSearchesATree() {
        TagData root = new TagData();
        root.setTag("network");
        TagData node = new TagData();
        // This node gets no tag of its own; getTag falls back to the builder's "node".
        node.setResourceBuilder(new ResourceBuilder() {
            public String getTag() {
                return "node";
            }
        });
        TagData port = new TagData();
        port.setTag("port");
        port.setId("p1");
        port.getAttributes().set(TagData.TEMPLATE_REFERENCE, "portTemplate");
        root.addChild(node);
        root.addChild(port);

        assertEquals("node", node.getTag());
        assertSame(node, root.getChildByTag("node"));
        assertNull(root.getChildByTag("card"));
        assertSame(port, root.getChildById("p1"));
        // With no id set, one is generated with the INTERNAL_ID prefix; it stays stable across
        // calls and can be found through the parent.
        assertTrue(node.getId().startsWith(TagData.INTERNAL_ID));
        assertEquals(node.getId(), node.getId());
        assertSame(node, root.getChildById(node.getId()));
        // True only for the child whose attributes carry TEMPLATE_REFERENCE.
        assertTrue(port.usesTemplate());
        assertFalse(node.usesTemplate());

        TagData copy = (TagData) port.clone();
        assertEquals("p1", copy.getId());
        assertEquals("port", copy.getTag());
        assertEquals("portTemplate", copy.getAttributes().getString(TagData.TEMPLATE_REFERENCE));
        // A clone gets its own attributes object with the same contents.
        assertNotSame(port.getAttributes(), copy.getAttributes());
        TagData treeCopy = (TagData) root.clone();
        // Cloning the root gives an equal child list held in a separate list object.
        assertEquals(root.getChildren(), treeCopy.getChildren());
        assertNotSame(root.getChildren(), treeCopy.getChildren());
    }
}

// Stand-in for the platform's kd.bos.metadata.entity.EntityItem: an item of entity metadata (an entity or a field); T is the
// runtime type it makes.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public abstract class EntityItem<T> extends AbstractElement {
}

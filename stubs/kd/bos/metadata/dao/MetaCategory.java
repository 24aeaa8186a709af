// Stand-in for the platform's kd.bos.metadata.dao.MetaCategory: the kinds of designer metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}

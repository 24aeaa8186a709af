// Stand-in for the platform's kd.bos.metadata.dao.MetaCategory: form or entity metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}

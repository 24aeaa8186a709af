// Stand-in for the platform's kd.bos.dataentity.entity.OrmLocaleValue: multi-language text as the ORM reads it from a _l table.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}

/*
 * Relies fully on the inherited parse flow, adding no preParse handling.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

public class DefaultPropParserStrategy extends AbstractPropParserStrategy {
}

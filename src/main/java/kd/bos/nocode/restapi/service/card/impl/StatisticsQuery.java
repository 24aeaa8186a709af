/*
 * Statistics card query that always returns an empty map, ignoring its configuration.
 */
package kd.bos.nocode.restapi.service.card.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.nocode.restapi.service.card.CardDataQuery;

public class StatisticsQuery implements CardDataQuery {

    @Override
    public Map<String, Object> execute(Map<String, Object> configInfo) {
        return new HashMap<>(0);
    }
}

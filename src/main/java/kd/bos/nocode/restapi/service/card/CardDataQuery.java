/*
 * Contract for card data producers: execute turns a card's configuration map into a result map for
 * the caller. The default sortByNumberList helper reorders fetched rows so they follow the order
 * the card's configuration lists them in.
 */
package kd.bos.nocode.restapi.service.card;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public interface CardDataQuery {

    Map<String, Object> execute(Map<String, Object> configInfo);

    /**
     * Indexes rows by their "number" entry, then walks numberList in order, keeping only rows that
     * match. For rows numbered a, b, c and numberList [c, x, a], the result is [c-row, a-row]: x
     * is skipped and b is dropped. Two rows with the same number make Collectors.toMap throw
     * IllegalStateException. A repeated entry in numberList adds the same row twice.
     */
    default List<Map<String, Object>> sortByNumberList(List<Map<String, Object>> rows, List<String> numberList) {
        List<Map<String, Object>> sortedRows = new ArrayList<>(rows.size());
        Map<String, Map<String, Object>> number2Object = rows.stream().collect(Collectors.toMap((r) -> (String) r.get("number"), Function.identity()));
        for (String number : numberList) {
            Map<String, Object> map = number2Object.get(number);
            if (Objects.nonNull(map)) {
                sortedRows.add(map);
            }
        }
        return sortedRows;

    }
}

package app.orderquery.model;

import java.util.ArrayList;
import java.util.List;

/** One row of a query table: the fixed name cell and the scrolling value cells. */
public class OrderQueryRow {
    public String name;
    public List<String> values = new ArrayList<>();
}

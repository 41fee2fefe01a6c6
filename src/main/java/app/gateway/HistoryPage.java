/*
 * One page of message history: its HistoryItem rows, the count of all records, this page's number
 * and the number of pages.
 */
package app.gateway;

import java.util.ArrayList;

public final class HistoryPage {
    public final ArrayList items;
    public final int total;
    public final int page;
    public final int pages;

    public HistoryPage(ArrayList items, int total, int page, int pages) {
        this.items = items;
        this.total = total;
        this.page = page;
        this.pages = pages;
    }
}

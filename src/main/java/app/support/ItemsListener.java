/*
 * Single callback handing back a request's success flag and the loaded cards.
 */
package app.support;

import fou.by.com.taboom.game.Card;

import java.util.ArrayList;

/**
 * cards is null when success is false.
 */
public interface ItemsListener {
    void onItems(boolean success, ArrayList<Card> cards);
}

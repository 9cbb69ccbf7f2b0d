/*
 * Plain card record that Gson maps to and from each entry of the card store's JSON file.
 */
package com.obvevia.idcardm.card;

import java.util.HashMap;
import java.util.Map;

public class IdCardData {
    public String cardId;
    public String ownerUuid;
    public String ownerName;
    public String ownerUsername;
    public String type;
    public String serial;
    public String photoUrl;
    public Map<String, String> fields = new HashMap<>();
}

/*
 * Holds one questionnaire item as public fields and looks an item up in a list by its question
 * number.
 */
package com.sellalia.login;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One question of the risk questionnaire with its answers. */
public class RiskCheckData implements Serializable {
    public int questNo;
    public int orderNum;
    public int questType;
    public String title;
    public List<String> chooseItem = new ArrayList<>();

    /**
     * Linear scan that returns the first entry whose questNo matches, or null when none does or
     * the list is empty.
     */
    public static RiskCheckData getDataFromQuestNo(int questNo, List<RiskCheckData> list) {
        for (RiskCheckData data : list) {
            if (data.questNo == questNo) {
                return data;
            }
        }
        return null;
    }
}

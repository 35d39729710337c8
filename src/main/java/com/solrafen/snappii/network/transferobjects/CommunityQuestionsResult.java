/*
 * Parses a community questions reply into its list of questions and the board's total count.
 * fromXml never throws: a null reply gives an empty result, and any failure is logged while
 * whatever was read before it is kept.
 */
package com.solrafen.snappii.network.transferobjects;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of community questions and the total the board holds.
 */
public class CommunityQuestionsResult {

    private static final String TAG = CommunityQuestionsResult.class.getSimpleName();

    /**
     * Filled by fromXml; getQuestions returns this list itself.
     */
    private final List<CommunityQuestion> questions = new ArrayList<CommunityQuestion>();
    private int total;

    /**
     * Reads {@code <questions total="N"><question>...</question>...</questions>}. A missing total
     * counts the questions given; an unreadable reply gives an empty result.
     */
    public static CommunityQuestionsResult fromXml(String xml) {
        CommunityQuestionsResult result = new CommunityQuestionsResult();
        if (xml == null) {
            return result;
        }
        try {
            Document document = XmlNodes.parse(xml);
            // Matches question elements at any depth, in document order.
            NodeList nodes = document.getElementsByTagName("question");
            for (int i = 0; i < nodes.getLength(); i++) {
                result.questions.add(CommunityQuestion.fromElement((Element) nodes.item(i)));
            }
            // The DOM returns "" for a missing attribute, so a reply holding three questions and
            // no total gives 3.
            String total = document.getDocumentElement().getAttribute("total");
            // A total that is not a number throws here, after the questions were added, so the
            // result keeps the questions and total stays 0.
            result.total = total.isEmpty() ? result.questions.size() : Integer.parseInt(total.trim());
        } catch (Exception e) {
            Log.e(TAG, "Cannot read questions: " + e.getMessage(), e);
        }
        return result;
    }

    public List<CommunityQuestion> getQuestions() {
        return questions;
    }

    public int getTotal() {
        return total;
    }

}

/*
 * Converts an HTML string into sol5 text made of nested topic blocks. getSolText takes the title
 * and body and splits the body at each h0–h9 heading into a list of TopicBase entries. It then
 * maps the heading levels in use onto consecutive topic levels and appends one topic block per
 * entry to the shared solText buffer. Plain text is further split at pre blocks, which are laid
 * out with br and nbsp one level deeper. Anchors with a quoted href are rewritten as plain text
 * before each block is written.
 */
package net.torrotec.sol5_a.tools;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;

public class HtmlToSolText {
    private final String inHtml;
    /**
     * Entries in document order, filled by createTopicBases and then read by the level pass and
     * the text pass.
     */
    private final ArrayList<TopicBase> topicBases;

    /**
     * Output buffer that addSolTopicText appends to; reset at the start of getSolText.
     */
    private String solText;


    public HtmlToSolText(String html) {
        inHtml = html;
        topicBases = new ArrayList<TopicBase>();
    }


    /**
     * setTopicBaseLevels must run before setTopicText: it assigns each heading's topicLevel and
     * may already emit the 標題 topic, which has to come first in solText.
     */
    public String getSolText(int topicLevel) {
        solText = "";
        String title = getTitle(inHtml);
        if (!title.isEmpty()) {
            // <title>はhLevel 0の見出しとして格納する
            addTopicBase(title, 0);
        }

        String bodyText = getBodyText(inHtml);
        // When no body element matched or its contents are blank, the whole input, head included,
        // is scanned for headings.
        if (bodyText.isEmpty()) {
            // <body>がない場合
            bodyText = inHtml;
        }
        createTopicBases(bodyText);
        setTopicBaseLevels(topicLevel);
        setTopicText(topicLevel);

        return "{%sol5-text%}\n{%topics%}\n" + solText + "{%/topics%}\n{%/sol5-text%}\n";
    }


    /**
     * Each call splits off the text before the first heading and the heading itself, then recurses
     * on the rest. Depth therefore grows by one per heading, and it ends when no heading is left,
     * since preText then holds all remaining text.
     */
    private void createTopicBases(String htmlText) {
        HTagFinder th = new HTagFinder();
        th.exec(htmlText);

        if (!th.preText.isEmpty()) {
            // <h>タグ見出し前の情報
            addTopicBase(th.preText);
        }

        if (!th.targetText.isEmpty()) {
            // <h>タグ見出し
            addTopicBase(th.targetText, th.hLevel);
        }

        if (!th.postText.isEmpty()) {
            // <h>タグ見出し以後にさらにHText情報が含まれる場合は再帰的に処理する
            createTopicBases(th.postText);
        }
    }


    /**
     * Example: with topicLevel 1, no title and headings h2, h2, h4, h2 is topmost and occurs
     * twice. So 標題 is emitted at level 1, h2 maps to level 2 and h4 to level 3, while the unused
     * h3 takes no level.
     */
    private void setTopicBaseLevels(int topicLevel) {
        // Indexed by the single heading digit, so ten slots cover h0 to h9; 999 marks a level that
        // is not in use.
        int[] hLevelToCount = new int[10];
        int[] hLevelToLevel = new int[10];
        for (int i = 0; i < 10; i++) {
            hLevelToCount[i] = 0;
            hLevelToLevel[i] = 999;
        }

        // <h>タグレベルごとのTopicBase数を数え、最上位の<h>タグレベルを得る
        int topMostHLevel = setTopicBaseCountByHLevel(hLevelToCount);

        // 最上位レベルにtopicTextを追加するかどうか
        if (topMostHLevel < 10) {
            // A wrapper is added when the topmost level repeats or when the first entry is not a
            // topmost heading, such as leading plain text with hLevel 999. get(0) cannot fail
            // here, because a level below 10 implies at least one entry.
            if ((hLevelToCount[topMostHLevel] > 1) ||
                    (topicBases.get(0).hLevel > topMostHLevel)) {
                addSolTopicText("標題", topicLevel);
                topicLevel += 1;
            }
        }

        // <h>タグのレベルとsolText表示上のレベルは異なるので<h>タグ番号の対応表を作る
        for (int i = 0; i < 10; i++) {
            if (hLevelToCount[i] > 0) {
                hLevelToLevel[i] = topicLevel;
                topicLevel += 1;
            }
        }

        // topicBasesに対して<h>タグ番号に対応するtopicLevelを割り当てる
        for (TopicBase topicBase: topicBases) {
            // Plain-text entries keep topicLevel 999 here and get their placement in setTopicText.
            if (topicBase.hLevel < 10) {
                topicBase.topicLevel = hLevelToLevel[topicBase.hLevel];
            }
        }
    }


    private void setTopicText(int topicLevel) {
        // Before any heading is seen, plain text lands at topicLevel+2 unless the following
        // heading is deeper.
        int lastLevel = topicLevel + 1;

        for (int i = 0; i < topicBases.size(); ++i) {
            if (topicBases.get(i).hLevel < 10) {
                // <h×>タグの場合
                addSolTopicText(topicBases.get(i).topicText, topicBases.get(i).topicLevel);
                lastLevel = topicBases.get(i).topicLevel;

            } else {
                // <h×>タグでない場合（先頭のテキストなど）
                if (i < topicBases.size() - 1) {
                    // The check against 10 skips a following plain-text entry, whose level is 999.
                    // Example: text between an h1 at level 1 and an h2 at level 2 raises lastLevel
                    // to 2 and is written at level 3.
                    if ((topicBases.get(i + 1).topicLevel < 10) &&
                            (topicBases.get(i+1).topicLevel > lastLevel)) {
                        // 次の見出しレベルがこれまでの見出しレベルより深い場合には、
                        // 次の見出しレベルに従う
                        lastLevel = topicBases.get(i + 1).topicLevel;
                    }
                }
                addSolTopicTextGroup(topicBases.get(i).topicText, lastLevel + 1);
            }
        }
    }


    /**
     * Fills the counts in place and returns the smallest heading digit found, or 999 when there
     * are no heading entries.
     */
    private int setTopicBaseCountByHLevel(int[] hLevelToCount) {
        int minHLevel = 999; // 最小htmlタグレベル（h×から見出し挿入レベルの高低判断に使う）

        for (TopicBase topicBase: topicBases) {
            if (topicBase.hLevel < 10) {
                hLevelToCount[topicBase.hLevel] += 1;

                if (topicBase.hLevel < minHLevel) {
                    minHLevel = topicBase.hLevel;
                }
            }
        }

        return minHLevel;
    }


    private void addTopicBase(String topicText) {
        addTopicBase(topicText, 999);
    }


    /**
     * The Jsoup text is used only to drop entries that are blank once tags are removed; topicText
     * keeps the original HTML.
     */
    private void addTopicBase(String topicText, int hLevel) {
        String bodyText = Jsoup.parse(topicText).text().trim();
        if (bodyText.isEmpty()) {
            // bodyTextが空（少なくともHTMLタグを除いて空））の場合は格納しない
            return;
        }

        // topicTextを格納
        TopicBase topicBase = new TopicBase();
        topicBase.topicText = topicText;
        topicBase.hLevel = hLevel;
        topicBases.add(topicBase);
    }


    private String getBodyText(String htmlText) {
        String bodyText = "";

        // "<body>" または "<body 属性>" から "</body>"の間を抜き取る
        String patternStr = "<body(>|\\s[^>]*>)([\\s\\S]*)</body>";
        Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(htmlText);
        if (matcher.find()) {
            bodyText = getString(matcher.group(2)).trim();
        }
        return bodyText;
    }


    private String getTitle(String htmlText) {
        String title = "";

        // "<title>" または "<title 属性>" から "</title>"の間を抜き取る
        String patternStr = "<title(>|\\s[^>]*>)([\\s\\S]*?)</title>";
        Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(htmlText);
        if (matcher.find()) {
            title = getString(matcher.group(2)).trim();
        }

        return title;
    }


    /**
     * Each pass writes the text before the next plain "<pre>" (one with attributes is not matched)
     * at topicLevel and the block contents at topicLevel+1. It then continues after "</pre>".
     * Because the pattern is anchored, group 0's length is the cut position, and each match
     * removes at least "<pre></pre>", so the loop ends.
     */
    private void addSolTopicTextGroup(String htmlText, int topicLevel) {
        // Textエリア（"<pre>"）とそれ以外を分離しそれぞれTopicTextとして追加する
        String patternStr = "^([\\s\\S]*?)<pre>([\\s\\S]*?)</pre>";
        Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);

        while (!htmlText.isEmpty()) {
            String preText = "";
            String preBlockText = "";

            Matcher matcher = pattern.matcher(htmlText);
            if (matcher.find()) {
                int preStartIdx = getString(matcher.group(0)).length();
                preText = getString(matcher.group(1));
                preBlockText = getString(matcher.group(2));

                htmlText = htmlText.substring(preStartIdx);
            } else {
                preText = htmlText;
                htmlText = "";
            }

            if (!preText.isEmpty()) {
                addSolTopicText(preText, topicLevel);
            }

            if (!preBlockText.isEmpty()) {
                addSolTopicTextForPreBlock(preBlockText, topicLevel+1);
            }
        }
    }


    /**
     * The order matters here. Spaces are converted only after the line breaks, so the space inside
     * "<br>\n" cannot occur. The &nbsp;&nbsp; pass comes last and breaks runs into alternating
     * forms. For example, three spaces become "&nbsp; &nbsp;".
     */
    private void addSolTopicTextForPreBlock(String htmlText, int topicLevel) {
        // 改行（CR,LF,CR+LF）は改行付き<br>に置換
        String bodyText = htmlText.replaceAll("\\r\\n|\\r|\\n", "<br>\n");

        // 半角空白は&nbsp;に置換
        bodyText = bodyText.replaceAll(" ", "&nbsp;");

        // 全角空白（U+3000）は"&nbsp; &nbsp;"に置換
        bodyText = bodyText.replaceAll("\u3000", "&nbsp; &nbsp;");

        // 連続した "&nbsp;&nbsp;" は "&nbsp; " に置換する
        bodyText = bodyText.replaceAll("&nbsp;&nbsp;", "&nbsp; ");

        addSolTopicText(bodyText, topicLevel);
    }
    

    /**
     * Writes one topic block carrying a level option; a block whose body from TopicData comes out
     * empty is dropped.
     */
    private void addSolTopicText(String htmlText, int topicLevel) {
        // <a>タグの処理
        htmlText = rewriteAndRemoveATag(htmlText);

        // HTMLボディのサニタイズ
        TopicData topicData = new TopicData(htmlText, true, null);
        topicData.sanitize();
        String bodyText = topicData.getBodyText();

        if (bodyText.isEmpty()) {
            // bodyTextが空（少なくともHTMLタグを除いて空））の場合は格納しない
            return;
        }

        // solTextを組み立て
        String strTopicBody = "{%topic%}\n{%topicOptions%}\nlevel=" + topicLevel + "\n{%/topicOptions%}\n";
        strTopicBody += "{%topicBody%}\n" + bodyText + "\n{%/topicBody%}\n{%/topic%}\n";

        solText += strTopicBody;
    }


    private String rewriteAndRemoveATag(String htmlText) {
        // The lazy first group lets find() match from index 0 whenever any anchor follows, so
        // cutting group 0's length off the front is exact. Only anchors with a quoted href and
        // tag-free text are rewritten. Example: <a href="u">site</a> becomes 「site」(u) plus a
        // space, and a link whose text equals its URL becomes " u ".
        String patternStr_a = "([\\s\\S]*?)<a\\s[^>]*href *= *[\"\']([^\"\']*)[\"\'][^>]*>([^<]*)</a>";
        Pattern pattern_a = Pattern.compile(patternStr_a, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

        StringBuilder rewriteText = new StringBuilder();

        while (true) {
            final Matcher matcher = pattern_a.matcher(htmlText);
            if (matcher.find()) {
                String matchedText_a = matcher.group(0);
                String linkHead = matcher.group(1); // <a>タグまでの文字列
                String linkUrl = matcher.group(2);  // Href属性のURL文字列
                String linkText = matcher.group(3); // リンクテキスト

                matchedText_a = getString(matchedText_a);
                linkHead = getString(linkHead);
                linkUrl = getString(linkUrl);
                linkText = getString(linkText);

                // 一致項目の処理
                htmlText = htmlText.substring(matchedText_a.length());

                // リンクテキストとURLが同じ
                if (linkUrl.equals(linkText)) {
                    rewriteText.append(linkHead).append(" ").append(linkUrl).append(" ");
                }
                else {
                    rewriteText.append(linkHead).append("「").append(linkText)
                            .append("」(").append(linkUrl).append(") ");
                }
            } else {
                // Noタグ処理
                rewriteText.append(htmlText);
                break;
            }
        }

        return rewriteText.toString();
    }


    /**
     * Turns a null group into an empty string so length and trim calls need no null checks.
     */
    private static String getString(String s) {
        return (s == null ? "" : s);
    }


    /**
     * Holds the result of one split, and exec overwrites all four result fields on each call. With
     * no match, preText keeps the whole untrimmed input and hLevel stays -2.
     */
    static class HTagFinder {
        String text; // 処理対象テキスト
        public String preText;  // <h> タグ直前のテキスト
        public String targetText;  // <h>タグ見出し
        public String postText;  // </h> タグ以降のテキスト
        public int hLevel;  // <h>タグのレベル

        public void exec(String htmlText) {
            text = htmlText;
            preText = htmlText;
            targetText = "";
            postText = "";
            hLevel = -2;

            // <h>タグをテキストより抜き取る
            String patternH = "^([\\s\\S]*?)<h([0-9])(>|\\s.*?>)([\\s\\S]*?)</h\\2>";
            Pattern pattern = Pattern.compile(patternH, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                // preTextは<h>タグ前の文字列を格納
                int iStart = getString(matcher.group(0)).length();
                preText = getString(matcher.group(1)).trim();

                // targetTextは<h>タグ見出し
                hLevel = Integer.parseInt(getString(matcher.group(2)));
                targetText = getString(matcher.group(4)).trim();

                // Text中の<h>タグより後ろ部分
                postText = text.substring(iStart);
            }
        }
    }


    /**
     * One split piece: a heading, or the plain text around headings. topicLevel is assigned only
     * to headings.
     */
    static class TopicBase {
        String topicText = "";  // 見出し
        int hLevel = 999;  // <h>タグレベル。999は<h>タグでないことを表す
        int topicLevel = 999;  // topicの階層レベル
    }
}

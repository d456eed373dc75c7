/*
 * Parses a JSON notice into display text plus a list of tappable actions, then builds styled text
 * in which each action title opens an app screen. The constructor reads "text" or "content" and
 * the "custom" array. When that array exists, doRegext puts titles in place of placeholders and
 * records each title's character range; otherwise the raw content is shown unchanged.
 * getSpannableString pairs the i-th range with the i-th action and attaches a Clickable chosen by
 * the action name. Parse errors are printed and swallowed, leaving whatever was set before the
 * failure.
 */
package com.solrorel.vshow.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class NoticeText {
    /**
     * Raw notice text, with its "[##]" placeholders still present.
     */
    private String content;
    /**
     * Actions in "custom" array order; an element that fails to parse is skipped, so later actions
     * move up and take the placeholders in its place.
     */
    private List<Action> actionList = new ArrayList<Action>();
    /**
     * Title ranges in new_content; entry i belongs to actionList entry i, and the list is shorter
     * when there are fewer placeholders than actions.
     */
    private ArrayList<RegexIndex> regexIndexArrayList = new ArrayList<RegexIndex>();
    /**
     * Content after substitution; stays null when no text was parsed or substitution failed.
     */
    private String new_content;

    public NoticeText(String text) {

        // A null text leaves every field at its default, so getSpannableString returns null.
        if (text == null)
            return;
        try {

            JsonObject joNotice = JsonParser.parseString(text).getAsJsonObject();

            if (joNotice.get("text") != null)
                setContent(joNotice.get("text").getAsString());
            // Read after "text", so "content" wins when both keys exist.
            if (joNotice.get("content") != null)
                setContent(joNotice.get("content").getAsString());
            if (joNotice.get("custom") != null) {
                JsonArray jsonArray = joNotice.getAsJsonArray("custom");
                for (int i = 0; i < jsonArray.size(); i++) {
                    try {
                        Action action = new Action();
                        JsonObject customJsonObject = jsonArray.get(i).getAsJsonObject();

                        if (customJsonObject.get("action") != null)
                            action.setAction(customJsonObject.get("action").getAsString());

                        if (customJsonObject.get("title") != null)
                            action.setTitle(customJsonObject.get("title").getAsString());

                        if (customJsonObject.get("params") != null) {
                            action.setParams(customJsonObject.getAsJsonObject("params"));
                        }

                        actionList.add(action);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // With null content and at least one action, doRegext throws at indexOf; the outer
                // catch absorbs it and new_content stays null.
                doRegext();
            } else {
                // Without a "custom" array nothing is substituted, so any "[##]" stays in the
                // displayed text.
                new_content = getContent();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFromateString() {
        return new_content;
    }

    /**
     * Half-open range [start, end) of one title in new_content, used directly as span bounds.
     */
    static class RegexIndex {
        int start;
        int end;
    }

    // Replaces each "[##]" placeholder with the matching action title and records its span range.
    private void doRegext() {
        new_content = getContent();
        for (int i = 0; i < actionList.size(); i++) {
            // Each search runs on text already substituted, so the offsets match the final string.
            // With "Hi [##], see [##]" and titles "Tom" and "here", the first match gives start 3,
            // end 6 and "Hi Tom, see [##]"; the second gives start 12, end 16 and "Hi Tom, see
            // here".
            int start = (new_content.indexOf("[##]"));
            // Once a search fails the text no longer changes, so no later search succeeds; the
            // ranges therefore cover a leading run of actions and stay aligned by index.
            if (start != -1) {
                RegexIndex regexIndex = new RegexIndex();
                regexIndex.start = start;
                String title = actionList.get(i).getTitle() == null ? "" : actionList.get(i).getTitle();
                // Null titles are stored back as "", so the range length is defined and Clickable
                // gets the same text that was inserted.
                actionList.get(i).setTitle(title);
                regexIndex.end = start + title.length();
                regexIndexArrayList.add(regexIndex);
                // The 4 is the length of "[##]", so the placeholder is cut out and the title takes
                // its place.
                new_content = new_content.substring(0, start) + title + new_content.substring(regexIndex.start + 4);
            }
        }
    }

    /**
     * Falls back to the raw content when there is no substituted text, and returns null only when
     * both are null. context and guid are passed unchanged to every Clickable.
     */
    public SpannableStringBuilder getSpannableString(Context context, Bitmap bitmap, int guid) {
        if (new_content == null) {
            if (getContent() == null) {
                return null;
            }
            new_content = getContent();
        }

        SpannableString spanText = new SpannableString(new_content);
        if (actionList != null && regexIndexArrayList != null) {
            // Pairs only up to the shorter list, so actions without a placeholder get no span.
            int length = Math.min(regexIndexArrayList.size(), actionList.size());
            for (int i = 0; i < length; i++) {
                int index = i;
                String action = actionList.get(index).getAction() == null ? "" : actionList.get(index).getAction();
                JsonObject currParams = actionList.get(index).getParams();
                // Names match ignoring case. Only "user/homepage" and "date/detail" pass their
                // params, and a name not listed here leaves its title as plain text.
                if (action.equalsIgnoreCase("pay")) {
                    spanText.setSpan(new Clickable(context, Clickable.ClickType.OPEN_PAY, actionList.get(index).getTitle(), null, guid), regexIndexArrayList.get(index).start, regexIndexArrayList.get(index).end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (action.equalsIgnoreCase("update")) {
                    spanText.setSpan(new Clickable(context, Clickable.ClickType.OPEN_SOFT_UPGRADE, actionList.get(index).getTitle(), null, guid), regexIndexArrayList.get(index).start, regexIndexArrayList.get(index).end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (action.equalsIgnoreCase("user/homepage")) {
                    spanText.setSpan(new Clickable(context, Clickable.ClickType.OPEN_HOMEPAGE, actionList.get(index).getTitle(), currParams, guid), regexIndexArrayList.get(index).start, regexIndexArrayList.get(index).end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (action.equalsIgnoreCase("union/apply")) {
                    spanText.setSpan(new Clickable(context, Clickable.ClickType.APPLY_GUILD, actionList.get(index).getTitle(), null, guid), regexIndexArrayList.get(index).start, regexIndexArrayList.get(index).end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (action.equalsIgnoreCase("union/quit")) {
                    spanText.setSpan(new Clickable(context, Clickable.ClickType.QUIT_GUILD, actionList.get(index).getTitle(), null, guid), regexIndexArrayList.get(index).start, regexIndexArrayList.get(index).end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (action.equalsIgnoreCase("withdraw")) {
                    spanText.setSpan(new Clickable(context, Clickable.ClickType.OPEN_EXCHARGE, actionList.get(index).getTitle(), null, guid), regexIndexArrayList.get(index).start, regexIndexArrayList.get(index).end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (action.equalsIgnoreCase("pay/vip")) {
                    spanText.setSpan(new Clickable(context, Clickable.ClickType.OPEN_PAY_VIP, actionList.get(index).getTitle(), null, guid), regexIndexArrayList.get(index).start, regexIndexArrayList.get(index).end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (action.equalsIgnoreCase("pay/svip")) {
                    spanText.setSpan(new Clickable(context, Clickable.ClickType.OPEN_PAY_SVIP, actionList.get(index).getTitle(), null, guid), regexIndexArrayList.get(index).start, regexIndexArrayList.get(index).end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (action.equalsIgnoreCase("task")) {
                    spanText.setSpan(new Clickable(context, Clickable.ClickType.OPEN_TASK, actionList.get(index).getTitle(), null, guid), regexIndexArrayList.get(index).start, regexIndexArrayList.get(index).end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (action.equalsIgnoreCase("date/detail")) {
                    spanText.setSpan(new Clickable(context, Clickable.ClickType.OPEN_DATE_DETAIL, actionList.get(index).getTitle(), currParams, guid), regexIndexArrayList.get(index).start, regexIndexArrayList.get(index).end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        // Appending a Spanned keeps the spans already set, so the caller gets an editable copy of
        // the styled text.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(spanText);

        return spannableStringBuilder;
    }

    /**
     * One parsed entry of "custom"; a missing key leaves its field null.
     */
    static class Action {
        String action;
        String title;
        JsonObject params;

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public JsonObject getParams() {
            return params;
        }

        public void setParams(JsonObject params) {
            this.params = params;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}

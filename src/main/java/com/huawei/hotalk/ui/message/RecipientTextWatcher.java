/*
 * Filters the recipient suggestion list as the user types in the recipients editor. On each text
 * change it joins the tags of the ViewDrawableSpan chips already in the editor, strips that text
 * from the input with removeMatchedText, and stores the remainder in activity.pendingInput. The
 * lowercased remainder is matched against activity.allRecipients, by display name when its first
 * char is above 128 and otherwise by pinyin, sortKey or number. Matches get bold spans and go to
 * recipientsAdapter; with no keyword or no match, message 1 is sent to activity.uiHandler instead.
 * Changes are skipped while activity.ignoreTextChange is set.
 */
package com.huawei.hotalk.ui.message;

import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.util.RecipientsEditor;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * recipients's text watcher
 */
final class RecipientTextWatcher implements TextWatcher 
{
    /**
     * Owning activity whose fields (editor, recipient list, adapter, handler, flags) this watcher
     * reads and writes directly.
     */
    private NewMessageActivity activity;

    /**
     * Constructor
     * @param newMessageActivity
     */
    RecipientTextWatcher(NewMessageActivity newMessageActivity)
    {
        activity = newMessageActivity;
    }

    /**
     * remove the related text in inputText
     * @param inputText
     * @param filterText
     * @return the modified text
     */
    private static String removeMatchedText(String inputText, String filterText)
    {
        // Null or blank input returns "", and a blank filter returns the trimmed input unchanged;
        // only when both are non-blank does the split search below run.
        if(inputText != null && !"".equals(inputText.trim()))
        {
            if(filterText == null || "".equals(filterText.trim()))
            {
                return inputText.trim();
            }
        }
        else
        {
            return "";
        }
        
        String temp = filterText;
        String temp2 = filterText;
        int firstIndex = -1;
        int lastIndex = -1;
        int strLen = filterText.length();
        
        // Pass i == 0 looks for the whole filter; each later pass splits it into prefix temp and
        // suffix temp2 and needs both to occur somewhere in the input, in any order. Example:
        // input "张abc三" with filter "张三" fails at i == 0, then at i == 1 finds "张" and "三", so
        // both are removed and "abc" is returned.
        for(int i = 0; i < strLen; i++)
        {
            if(i == 0)
            {
                firstIndex = inputText.indexOf(filterText);
                if(firstIndex >= 0)
                {
                    // Whole filter found, so only temp (still the full filter) is removed and no
                    // suffix removal happens.
                    lastIndex = -1;
                    break;
                }
                lastIndex = -1;
            }
            else
            {
                temp = filterText.substring(0, i);
                temp2 = filterText.substring(i);
                firstIndex = inputText.indexOf(temp);
                lastIndex = inputText.indexOf(temp2);
                if(firstIndex >= 0 && lastIndex >= 0)
                {
                    break;
                }
                // Reset so that, if no split matches, the loop ends with both indexes at -1 and
                // the input is returned only trimmed.
                firstIndex = -1;
                lastIndex = -1;
            }
        }
        
        String input = inputText;
        if(firstIndex >= 0)
        {
            // replaceFirst takes a regex, so the text is quoted to keep any regex characters in
            // contact names literal; only the first occurrence is removed.
            input = input.replaceFirst(Pattern.quote(temp), "");
        }
        if(lastIndex >= 0)
        {
            input = input.replaceFirst(Pattern.quote(temp2), "");
        }
        return input.trim();
    }

    @Override
    public final void afterTextChanged(Editable editable)
    {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count,
            int after)
    {
    }

    /**
     * @see
     * android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int,
     * int, int)
     */
    @Override
    public final void onTextChanged(CharSequence s, int start, int before,
            int count)
    {
        
        // A blank change returns before pendingInput is updated, so the last stored keyword stays
        // in place.
        if(s == null || "".equals(s.toString().trim()))
        {
            Logger.log("NewMessageActivity", "the param s is null or \"\", in onTextChanged.");
            return;
        }
        
        // Set by the activity while it rewrites the editor itself, so programmatic edits do not
        // trigger filtering.
        if(activity.ignoreTextChange)
        {
            Logger.log("NewMessageActivity", "in onTextChanged the mFreshFlag == true, the recipient inputView is in freshing." );
            return;
        }
        
        /**
         * delete the contact item which has displayed as bitmap like:
         * the bitmap has displayed as "张三"
         * filter the other char that has input from keyboard.
         */
        String inputText = s.toString();
        RecipientsEditor editor = activity.recipientsEditor;
        // Spans cover the whole editor text; their tags are joined in the order getSpans returns
        // them to form the text that removeMatchedText strips out.
        ViewDrawableSpan sps[] = editor.getText().getSpans(0, editor.getText().length(), ViewDrawableSpan.class);
        String spText = "";
        for(int i = 0; i < sps.length; i++)
        {
            spText = spText + sps[i].getTag();
            
        }
        String filterText = removeMatchedText(inputText, spText);
        
        // Stored before the contact-list check, so the typed keyword is kept even when there are
        // no contacts to filter.
        activity.pendingInput = filterText;
        
        final ArrayList<RecipientItem> allRecipientsItems = activity.allRecipients;
        if(allRecipientsItems == null || allRecipientsItems.size() == 0)
        {
            Logger.log("NewMessageActivity","in onTextChanged there is no contact in local.");
            return;
        }
        
        // removeMatchedText never returns null here; an empty result means the input held only
        // chip text.
        if(filterText == null || "".equals(filterText))
        {
            Logger.log("NewMessageActivity","in onTextChanged the key word is null or \"\"");
            activity.uiHandler.sendEmptyMessage(1);
            return;
        }
        
        Logger.log("NewMessageActivity", "in onTextChanged the key word is -->" + filterText);
        final String keyword = filterText.toLowerCase();
        
        // if the first char is not english char
        if(keyword.charAt(0) > 128)
        {
            RecipientItem recipientItem = null;
            SpannableString ssTemp = null;

            final ArrayList<RecipientItem> resultList = new ArrayList<RecipientItem>();
            final int size = allRecipientsItems.size();
            for(int i = 0; i < size; i++)
            {
                recipientItem = allRecipientsItems.get(i);
                if(recipientItem == null || recipientItem.displayName == null)
                {
                    Logger.log("NewMessageActivity", "the recipient or recipient's name is null when filter the char in OnTextChanged.");
                    continue;
                }
                
                // search the chinese char
                if(!(recipientItem.displayName.toString().toLowerCase()).contains(keyword))
                {
                    continue;
                }

                String name = recipientItem.displayName.toString().toLowerCase();

                // set highlight
                ssTemp = new SpannableString(recipientItem.displayName.toString());
                SpannableString numberSpannable = recipientItem.number != null ? new SpannableString(recipientItem.number.toString()) : new SpannableString("");
                int key_ps = 0;
                int j = 0;
                // Bolds every non-overlapping occurrence of the keyword. Example: keyword "an" in
                // "banana" bolds 1–3, moves j to 3, bolds 3–5, moves j to 5, then finds nothing
                // and steps j to 6, ending the loop.
                while(j < name.length())
                {
                    if((key_ps = name.indexOf(keyword, j)) >= 0)
                    {
                        //bold the text
                        ssTemp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), key_ps, key_ps + keyword.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        j = key_ps + keyword.length();
                    }
                    else
                    {
                        j++;
                    }
                }
                
                // The shared item in allRecipients is overwritten; building a new SpannableString
                // from toString() drops the highlight spans of the previous keystroke.
                recipientItem.displayName = ssTemp;
                // The number is rebuilt without spans, so numbers are never highlighted in this
                // branch.
                recipientItem.number = numberSpannable;
                resultList.add(recipientItem);
            }
            
            // Any match shows and animates the list; no match sends message 1 just like an empty
            // keyword does.
            if(resultList.size() > 0)
            {
                activity.recipientsAdapter.setItems(resultList);
                activity.recipientsListView.setVisibility(View.VISIBLE);
                activity.animateRecipientsList(true);
            }
            else
            {
                activity.uiHandler.sendEmptyMessage(1);
            }
            
        }
        else // the first char is in a~z
        {
            RecipientItem recipientItem = null;
            SpannableString namePinYinSpan = null;
            SpannableString numberSpannable = null;
            String keyNumber = null;
            
            final ArrayList<RecipientItem> resultList  = new ArrayList<RecipientItem>();
            final int size = allRecipientsItems.size();
            for(int i = 0; i < size; i++)
            {
                recipientItem = allRecipientsItems.get(i);
                // Items with none of the three searchable fields are skipped; any one non-null
                // field is enough to be tested.
                if(recipientItem == null 
                        || (recipientItem.pinyin == null &&
                                recipientItem.sortKey == null &&
                                recipientItem.number == null) )
                {
                    Logger.log("NewMessageActivity", "the recipient or recipient's namePinYinHead or recipient's nameQuanPin or recipient's mNumber is null when filter the char in OnTextChanged.");
                    continue;
                }
                // search the pinYin
                if((recipientItem.pinyin == null || !recipientItem.pinyin.toString().contains(keyword)))
                {
                    // search the pinYin head
                  if((recipientItem.sortKey == null || !recipientItem.sortKey.toString().contains(keyword)))
                  {
                      //search the number
                      if((recipientItem.number == null || !recipientItem.number.toString().contains(keyword)))
                      {
                          continue;
                      }
                  }
                }

                // keyNumber is the plain string scanned for the keyword; an empty string makes the
                // number highlight loop a no-op.
                if(recipientItem.number != null)
                {
                    numberSpannable = new SpannableString(recipientItem.number.toString());
                    keyNumber = recipientItem.number.toString();
                }
                else
                {
                    numberSpannable = new SpannableString("");
                    keyNumber = "";
                }
                
                // Highlighting uses the display name, not the pinyin that matched, so a match
                // found only through pinyin or sortKey can yield no bold text. Example: keyword
                // "zs" matching a sortKey leaves the name "张三" unmarked.
                String namePinYin;
                if(recipientItem.displayName != null)
                {
                    namePinYinSpan = new SpannableString(recipientItem.displayName.toString()); 
                    namePinYin = recipientItem.displayName.toString().toLowerCase();
                }
                else 
                {
                    namePinYinSpan = new SpannableString("");                    
                    namePinYin = "";
                }
             // set highlight
                int key_ps = 0;
                int j = 0;
                while(j < namePinYin.length())
                {
                    if((key_ps = namePinYin.indexOf(keyword, j)) >= 0)
                    {
                        //bold the text
                        namePinYinSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), key_ps, key_ps + keyword.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        j = key_ps + keyword.length();
                    }
                    else
                    {
                        j++;
                    }
                }
                
                // Same non-overlapping scan as the name loop, but each match in the number gets
                // both a black color span and a bold span.
                int k = 0;
                while(k < keyNumber.length())
                {
                    if((key_ps = keyNumber.indexOf(keyword, k)) >= 0)
                    {
                        // black and bold the text
                        numberSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), key_ps,key_ps + keyword.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        numberSpannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), key_ps, key_ps + keyword.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        k = key_ps + keyword.length();
                    }
                    else
                    {
                        k++;
                    }
                }
                // As in the other branch, the shared item is replaced with freshly built
                // spannables, so earlier highlights do not accumulate.
                recipientItem.displayName = namePinYinSpan;
                recipientItem.number = numberSpannable;
                resultList.add(recipientItem);
            }
            
            if(resultList.size() > 0)
            {
                activity.recipientsAdapter.setItems(resultList);
                activity.recipientsListView.setVisibility(View.VISIBLE);
                activity.animateRecipientsList(true);
            }
            else
            {
                activity.uiHandler.sendEmptyMessage(1);
            }
        }
    }
}

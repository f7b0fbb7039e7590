/*
 * Tracks the recipient numbers of a message being composed and, after each change, works out which
 * send path the UI should offer, posting the answer to the handler. Numbers arrive through
 * onNumbersLoaded, onTelephoneNumber and onNumberRemoved. Each number is classified from local
 * contacts or queued in pendingNumbers for a server check, and is recorded in the flag and formula
 * maps. computeFormula turns those maps, the XMPP connection and login state, and the SMS setting
 * into a formula, and allFlagsTrue runs just before it to refresh mixedState. The constructor
 * registers a contact listener and a broadcast receiver that only destroy removes, so destroy must
 * be called once the helper is done.
 */
package com.huawei.hotalk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.contact.LocalContactManager;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.server.service.ScreenState;
import com.huawei.hotalk.settings.AuthState;
import com.huawei.hotalk.settings.ConnectionState;
import com.huawei.hotalk.settings.XmppConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Decides which send formula the UI gets for the current set of recipient numbers and posts it to
 * the handler as a Message. "what" is the formula, arg1 is formulaResult, and arg2 is mixedState
 * or 0. userFormulaFlags maps a number to whether it is a SolnoRa user. formulaByNumber maps a
 * number to 1 (SMS) or 2 (SOLNORA). pendingNumbers holds numbers still waiting for a server check.
 */
public final class MsgFormulaHelper {
	private HashMap userFormulaFlags = new HashMap();
    private HashMap formulaByNumber = new HashMap();
    ArrayList pendingNumbers = new ArrayList();

    private Context context = null;
    Handler handler = null;
    private ResultCallback serverListener = null;
	/**
	 * Registered for the update_msg_formula action in the constructor and unregistered in destroy,
	 * which nulls it so a second destroy skips the unregister.
	 */
	private BroadcastReceiver formulaReceiver = new FormulaUpdateReceiver(this);
	
	int formulaResult = 0; //formula the ui should use, 1-SMS, 2-SOLNORA
	
	private int mixedState = 0; //state of the flags, 1-ONLY FALSE FLAGS, 2-BOTH TRUE AND FALSE

    public static final String defaultTag = null;
    public static final String placeholder = null;
    /**
     * Static, so one lock is shared by every instance; it guards iterating over, adding to and
     * removing from pendingNumbers.
     */
    static Object updateLock = new Object();

    public MsgFormulaHelper(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        
        this.serverListener = new FormulaSendCallback(this);

        // The listener added here stays on the shared ContactManagerImpl instance until destroy
        // removes it.
        ContactManagerImpl.getInstance().addListener(serverListener);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("update_msg_formula");
        
        this.context.registerReceiver(this.formulaReceiver, filter);
	}

	/**
	 * Besides returning a formula, this rewrites formulaResult and, through applyFormula, the
	 * entries of formulaByNumber. While connecting or authenticating it returns 6 and changes
	 * neither. Otherwise, any pending number forces 1. Ten or more flags with SMS disabled gives
	 * 0. SolnoRa recipients while connected give 2, or 3 when large. Example: 12 all-true flags,
	 * connected and nothing pending returns 3. The same set while offline with SMS enabled returns
	 * 1 with formulaResult 1.
	 */
	int computeFormula(boolean isSolnoraUser) {
        // Starts as 2, so the connected all-true path returns 2 unless the large-set check raises
        // it to 3.
        int formula = 2;
        ConnectionState connState = XmppConnectionManager.getInstance().getConnState();
        AuthState authState = XmppConnectionManager.getInstance().getAuthState();
        if (connState == ConnectionState.connecting || authState == AuthState.authing) {
        	Logger.log("MsgSendFormulaUtil", "logging state. keep the current formula!");
            // Returns 6 without calling applyFormula or touching formulaResult, so the caller
            // keeps what it last showed.
            formula = 6;
        } else {
            int isLarge = 0;

            // Rewrites every true-flagged number in formulaByNumber to 1 when not logged in or to
            // 2 when logged in; false-flagged numbers keep the 1 they were given.
            if(!isSolnoraFormulaAvailable())
            {
        		Logger.log("MsgSendFormulaUtil","SolnoRa user use SMS Formula");
        		applyFormula(1);
        	}
            else
            {
        		Logger.log("MsgSendFormulaUtil","SolnoRa user use SOLNORA Formula");
        		applyFormula(2);
        	}
            
            if(pendingNumbers.size() > 0)
            {
                // One unchecked number is enough to fall back: formulaResult becomes 1 and the
                // method returns 1, whatever the other flags say.
                formulaResult = 1;
            } 
            else
            {
                // More than nine flags, that is ten or more, counts as large. Example: 10 numbers
                // with GlobalState.smsEnabled false return 0 before the per-user check, even if
                // all are true and the client is connected.
                if (userFormulaFlags.size() > 9) {
                    isLarge = 1;
                }

                if (isLarge != 0 && !GlobalState.smsEnabled) {
                    return 0;
                }

                if (isSolnoraUser) {
                    if (isSolnoraFormulaAvailable())
                    {
                        if (isLarge != 0)
                        {
                            formula = 3;
                        }
                        // formulaResult is left as it was on this path, so its value comes from an
                        // earlier call.
                        return formula;
                    }
                    // All flags are true but the client is not logged in, so formulaResult is 1
                    // and the method returns 1.
                    formulaResult = 1;
                } else {
                    // For non-SolnoRa recipients, more than one number while offline switches
                    // formulaResult to SMS. A single number keeps SOLNORA.
                    formulaResult = 2;
                    // Example: three numbers with one false flag return 1 with formulaResult 2
                    // when logged in, or with formulaResult 1 when not.
                    if (!isSolnoraFormulaAvailable() && userFormulaFlags.size() > 1)
                    {
                        formulaResult = 1;
                    }
                }
            }
            formula = 1;
        }
        return formula;
    }
	
	/**
	 * Any value other than 1 or 2 leaves the map unchanged; the entries change in place, so a map
	 * obtained from getFormulaMap shows the new values.
	 */
	private synchronized void applyFormula(int value) {

        if (value == 2 || value == 1) {
            for (Iterator i = userFormulaFlags.entrySet().iterator(); i.hasNext();) {   
                Map.Entry entry = (Map.Entry) i.next();   
                String key = (String) entry.getKey(); 
                boolean solnoraUser = (Boolean) entry.getValue();
                if(solnoraUser) {
                	formulaByNumber.put(key, value);
                }
            } 

        }
    }

    // Re-checks the pending numbers once the client is logged in, otherwise resends the current formula
    final void updateFormula() {
        Logger.log("MsgSendFormulaUtil", "msgformula is updating");
        // Runs only when logged in and something is still waiting. Each pending number goes back
        // through onTelephoneNumber, which may post its own message, and the return skips the
        // final send. onTelephoneNumber itself neither removes numbers nor adds duplicates, so the
        // list keeps its entries.
        if (isSolnoraFormulaAvailable() && pendingNumbers.size() != 0) {
            synchronized (updateLock) {
                for (String number : (ArrayList<String>) pendingNumbers) {
                    onTelephoneNumber(number);
                }
                return;
            }
        }
        sendFormulaToHandler();
    }
	
    synchronized void putFormula(String key, int value) {
        // Null or empty keys are ignored, and the int is stored boxed as an Integer.
        if (formulaByNumber != null && key != null && !key.equals("")) {
            formulaByNumber.put(key, value);
        }
    }
    
    synchronized void putFlag(String key, Boolean value) {
        // Uses the same guard as putFormula; an existing key is overwritten, so a later
        // classification replaces an earlier one.
        if (userFormulaFlags != null && key != null && !key.equals("")) {
            userFormulaFlags.put(key, value);
        }
    }
    
    private boolean isSolnoraUser(String number) {
    	// getInstance is called with the context and its result dropped; the check itself goes
    	// through the static hasContact.
    	LocalContactManager.getInstance(context);
        return LocalContactManager.hasContact(number);
    }

	final void sendFormulaToHandler() {
		String SID = GlobalState.base64SidUid;
        String STOKEN = GlobalState.base64ServiceToken;
        
        // Counts as unregistered only when both values are null or empty, and one non-empty value
        // is enough to go on. This early message carries the current formulaResult and 0 as arg2.
        if(TextUtils.isEmpty(SID) && TextUtils.isEmpty(STOKEN))
        {
        	Logger.log("MsgSendFormulaUtil", "user has not registered!");
        	handler.sendMessage(handler.obtainMessage(1, formulaResult, 0));
        	return;
        }
		
		int formula = 1;
		// With no numbers yet, the result is 2 when logged in, with formulaResult untouched.
		// Otherwise it is 1 with formulaResult 1 if SMS is enabled, or 0 if it is not.
		if(userFormulaFlags.size() == 0)
		{
			if(isSolnoraFormulaAvailable())
			{
				formula = 2;
			}
	        else if (true == GlobalState.smsEnabled)
	        {
	            formulaResult = 1;
	        } 
	        else
	        {
	        	formula = 0;
	        }
		}
		else
		{
			// allFlagsTrue runs while the argument is evaluated, so mixedState is fresh before
			// computeFormula and the send below.
			formula = computeFormula(allFlagsTrue().booleanValue());
		}
		Logger.log("MsgSendFormulaUtil", "msgformula: " + formula);
		handler.sendMessage(handler.obtainMessage(formula, formulaResult, mixedState));
	}

    private synchronized void removeFormula(String key)
    {
        if (formulaByNumber != null && key != null && !key.equals("") && formulaByNumber.containsKey(key))
        {
        	formulaByNumber.remove(key);
        }
    }
    
    private synchronized void clearFlags() {
        if (userFormulaFlags != null) {
            userFormulaFlags.clear();
        }
    }
    
    final void removePending(String number) {
        // Checked once outside the lock as a quick exit, then checked again under updateLock
        // before removing.
        if (pendingNumbers.size() != 0 && number != null && !number.equals("")) {
            synchronized (updateLock) {
                if (pendingNumbers.contains(number)) {
                	pendingNumbers.remove(number);
                }
            }
        }
    }
    
    private synchronized void clearPending() {
        if (pendingNumbers != null) {
        	pendingNumbers.clear();
        }
    }
    
    private synchronized void removeFlag(String key)
    {
        if (userFormulaFlags != null && key != null && !key.equals("") && userFormulaFlags.containsKey(key))
        {
        	userFormulaFlags.remove(key);
        }
    }
    
    private synchronized void clearFormulas() {
        if (formulaByNumber != null) {
        	formulaByNumber.clear();
        }
    }
    
    private synchronized boolean hasFlag(String key) {
        if (userFormulaFlags != null && key != null && !key.equals("")) {
            return userFormulaFlags.containsKey(key);
        }
        
        return false;
    }
    
    /**
     * An empty map yields true. mixedState is set to 0 when no false flag exists.
     */
    final synchronized Boolean allFlagsTrue() {
        boolean rv = true;

        int errState = 0;
        int trueState = 0;
        for (Iterator i = userFormulaFlags.entrySet().iterator(); i.hasNext();) {   
            Map.Entry entry = (Map.Entry) i.next();   
            boolean solnoraUser = (Boolean) entry.getValue();
            if(solnoraUser == false)
            {
            	errState = 1;
            	rv = false;
            }
            else
            {
            	trueState = 1;
            }
        } 
        
        // Example: flags {a=true, b=false} give false and mixedState 2; {b=false} gives false and
        // 1; {a=true} gives true and 0.
        if(trueState != 0 && errState != 0)
        {
            mixedState = 2;
        }
        else if(errState != 0 && trueState == 0)
        {
        	mixedState = 1;
        }
        else
        {
        	mixedState = 0;
        }

        return rv;
    }
    
    static boolean isSolnoraFormulaAvailable() {
        boolean rv = false;
        // Both the connection and the second authentication check must hold, and every logged-in
        // decision in the class goes through this test.
        if(XmppConnectionManager.getInstance().isConnected() && XmppConnectionManager.getInstance().isAuthenticated2())
        {
            rv = true;
        } 
        return rv;
    }

    public final void destroy() {
        // Each step is guarded and nulls its field, so a second call only clears the already-empty
        // collections.
        if (serverListener != null) {
            ContactManagerImpl.getInstance().removeListener(serverListener);
            serverListener = null;
        }

        if (formulaReceiver != null) {
        	context.unregisterReceiver(formulaReceiver);
        	formulaReceiver = null;
        }
        
        clearFlags();
        clearPending();
        clearFormulas();
    }
    
    /**
     * Resolution order is: local SolnoRa contact, local non-SolnoRa contact, already-flagged number,
     * unregistered user, then the server check. Messages from this method carry 0 as arg2 rather
     * than mixedState.
     */
    public final void onTelephoneNumber(String telephone)
    {
        // An empty number delegates to sendFormulaToHandler, so that message carries mixedState,
        // unlike the other paths here.
        if (telephone == null || "".equals(telephone))
        {
        	Logger.log("MsgSendFormulaUtil", "telephone number is null or empty");
            sendFormulaToHandler();
            return;
        }

        boolean isSolnora = isSolnoraUser(telephone);

        Logger.log("MsgSendFormulaUtil","local check isHotalkuser = " + isSolnora + "  telephone:" +telephone);

        if (isSolnora)
        {
            // A local contact match is stored as true with formula 2 and answered at once, with no
            // server check.
            putFlag(telephone, isSolnora);
            putFormula(telephone, 2);
            int formulaNow = computeFormula(allFlagsTrue().booleanValue());
            Logger.log("MsgSendFormulaUtil", "is solnoraUser, the result msgformula is: " + formulaNow);
        	handler.sendMessage(handler.obtainMessage(formulaNow, formulaResult, 0));
            return;
        }
        else
        {
            /**
             *  the number is not solnora user, 
             *  check whether it is a local contact
             */
            boolean isLocalContact = LocalContactManager.getInstance(context).hasNumber(telephone);

            if (isLocalContact)
            {
            	// isSolnora is false here, so the number is stored as a non-user with formula 1.
            	putFlag(telephone, isSolnora);
                putFormula(telephone, 1);
                int formulaNow = computeFormula(allFlagsTrue().booleanValue());
                Logger.log("MsgSendFormulaUtil", "not hatalk user, local contact, the result msgformula is: " + formulaNow);
            	handler.sendMessage(handler.obtainMessage(formulaNow, formulaResult, 0));
            	return;
            }
            else
            {
    			// A number flagged earlier, for example by onNumbersLoaded, is not sent to the
    			// server again; the stored flag is reused.
    			if(hasFlag(telephone))
    			{
    				int formulaNow = computeFormula(allFlagsTrue().booleanValue());
                    Logger.log("MsgSendFormulaUtil", "not hatalk user, not local contact, the result msgformula is: " + formulaNow);
    			    handler.sendMessage(handler.obtainMessage(formulaNow, formulaResult, 0));
    				return;
    			}
    			else
    			{
    				//check whether user has registered
    			    String SID = GlobalState.base64SidUid;
    		        String STOKEN = GlobalState.base64ServiceToken;

    		        if(TextUtils.isEmpty(SID) && TextUtils.isEmpty(STOKEN))
    		        {
    		            Logger.log("MsgSendFormulaUtil", "user has not registered!");
    		        	// Without registration no server check is made, and the number is treated
    		        	// as a non-user.
    		        	putFlag(telephone, false);
                        putFormula(telephone, 1);
    		            int formulaNow = computeFormula(allFlagsTrue().booleanValue());
    		        	handler.sendMessage(handler.obtainMessage(formulaNow, formulaResult, 0));
    		        	return;
    		        }
    		        
    				Logger.log("MsgSendFormulaUtil", "the number is unknown, need to check from server");
    				//check number from server
    	            if(SolnoraService.screenState != ScreenState.Screen_Off)
    	            {
                        Logger.log("MsgSendFormulaUtil", "client is not in screen off state, check solnora user from server");
    	                // checkExist is only called while the screen is not off. A result of -1
    	                // posts an answer at once from computeFormula(false), worked out before
    	                // this number joins pendingNumbers; other results post nothing here.
    	                int check = ContactManagerImpl.getInstance().checkExist(telephone);

    	                if(check == -1)
    	                {
    	                	int formulaNow = computeFormula(false);
                            Logger.log("MsgSendFormulaUtil", "check user from server error, the result msgformula is: " + formulaNow);
    	                	handler.sendMessage(handler.obtainMessage(formulaNow, formulaResult, 0));
    	                }
    	            }
    	            
    	            //store this number to wait for result
    	            if (telephone != null && !"".equals(telephone)) {
                        // The number is queued whatever the screen state or check result, so later
                        // computeFormula calls return 1 until it leaves pendingNumbers.
                        synchronized (updateLock) {
                            if (!pendingNumbers.contains(telephone)) {
                            	pendingNumbers.add(telephone);
                            }
                        }
                    }

    			}
            }

        }
    }
    
    public final void onNumbersLoaded(String[] numbers)
    {
        // Adds to the existing maps without clearing them, so numbers from earlier calls stay.
        // Blank entries are judged by their trimmed form, while kept numbers are stored as given.
        // Example: {"", "555"} stores only "555".
        for (String number : numbers)
        {
            if (number == null || "".equals(number.trim())) {
                continue;
            }
            
            boolean isSolnora = isSolnoraUser(number);

            putFlag(number, isSolnora);
            putFormula(number, (isSolnora == true) ? 2 : 1);
        }

        // One message is posted after the whole batch, carrying mixedState as arg2.
        int result = computeFormula(allFlagsTrue().booleanValue());
        handler.sendMessage(handler.obtainMessage(result, formulaResult, mixedState));
    }
    
    public final HashMap getFormulaMap(){
    	// Returns the live map rather than a copy, so callers see later changes and read it
    	// outside the instance lock.
    	return formulaByNumber;
    }
    
    public final void onNumberRemoved(String number)
    {
    	// Removes the number from all three collections before recomputing; a number that is not
    	// present changes nothing, but a message is still posted.
    	removeFlag(number);
    	removeFormula(number);
    	removePending(number);

        int result = computeFormula(allFlagsTrue().booleanValue());
        handler.sendMessage(handler.obtainMessage(result, formulaResult, mixedState));
    }
    
    public final void refresh()
    {
    	// Once registered, sendFormulaToHandler then takes its no-numbers branch.
    	clearFlags();
    	clearPending();
    	clearFormulas();

        sendFormulaToHandler();
    }
}

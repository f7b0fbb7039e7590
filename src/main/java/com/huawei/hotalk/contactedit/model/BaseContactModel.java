/*
 * Abstract base for contact models that adds only an empty public constructor.
 */
package com.huawei.hotalk.contactedit.model;

public abstract class BaseContactModel implements ContactModelSource {
	
    public BaseContactModel() {
    	
    }
}

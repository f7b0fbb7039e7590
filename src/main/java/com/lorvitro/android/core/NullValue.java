package com.lorvitro.android.core;

// Stand-in for a null value: equal to null and printed as "null".
final class NullValue
{
    /**
     * True for null and this very instance; any other object, even another NullValue, is unequal.
     */
    public final boolean equals(Object object)
    {
    	return object == null || object == this;
    }

    public final String toString()
    {
    	return "null";
    }

    NullValue()
    {
    }
    
}

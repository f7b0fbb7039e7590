package com.lorvitro.android.service.executor;

/**
 * description: handle returned for a submitted job
 */
public interface ServiceListener
{
    
}

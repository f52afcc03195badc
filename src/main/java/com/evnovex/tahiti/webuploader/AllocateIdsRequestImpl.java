/*
 * Hands out string ids from one counter per instance, which starts at the current time in
 * milliseconds; the domain and user are ignored.
 */
package com.evnovex.tahiti.webuploader;

import com.evnovex.damis.httprequests.uploadbatch.AllocateIdsRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Dummy approach how to assign an ID for attributes during batch load
 *
 */
public class AllocateIdsRequestImpl extends AllocateIdsRequest
{
    private final AtomicLong id = new AtomicLong(System.currentTimeMillis());

    @Override
    public List<String> allocateIds(int numAttributes, String domain, String user)
    {
        List<String> ids = new ArrayList<String>(numAttributes);
        for (int i = 0; i < numAttributes; i++)
        {
            // incrementAndGet keeps ids unique across concurrent calls: seeded at 1000, a request
            // for 2 returns "1001" and "1002", and the next call continues from 1003.
            ids.add("" + id.incrementAndGet());
        }

        return ids;
    }
}

// Stand-in for the profiler core library: the base of the invocation profilers, with the
// licence service. This stand-in refuses every licence key: no key is ever installed.
package com.oblano.profiler.tracer;

import com.oblano.tracy.aspects.IMethodCallData;

import java.util.Date;
import java.util.Map;

public abstract class AbstractInvocationProfiler
{
    private final String mName;

    // The installed licence data: none, since no key is ever accepted.
    private Map<String, Object> mLicence;

    protected AbstractInvocationProfiler(String name)
    {
        mName = name;
    }

    protected abstract CallSignature getCallSignature(IMethodCallData params);

    protected abstract String getSignatureKey(IMethodCallData params);

    /** Refuses every key: a missing or blank one as an argument error, any other as a licence error. */
    public void setLicenseKey(String key) throws LicenseException
    {
        if (null == key || key.trim().length() == 0)
        {
            throw new IllegalArgumentException("A licence key is required.");
        }
        throw new LicenseException("The licence key was refused by " + mName + ": it cannot be verified.");
    }

    public LicenseInfo getLicenseInfo()
    {
        return new LicenseInfo(mLicence);
    }

    /** The signature under which a call is counted. */
    public static class CallSignature
    {
    }

    /** The info of a licence; its details are read from the licence data. */
    public static class LicenseInfo
    {
        private final Map<String, Object> mData;

        LicenseInfo(Map<String, Object> data)
        {
            mData = data;
        }

        public boolean isValid()
        {
            return null != mData;
        }

        public LicenseException getErrorStatus()
        {
            return null == mData ? new LicenseException("No licence key is installed.") : null;
        }

        public boolean isExpirable()
        {
            return mData.containsKey("expirationDate");
        }

        public Date getExpirationDate()
        {
            return (Date)mData.get("expirationDate");
        }

        public String getCustomerName()
        {
            return (String)mData.get("customerName");
        }

        public boolean isEvaluation()
        {
            return Boolean.TRUE.equals(mData.get("evaluation"));
        }

        public boolean isStandardLevel()
        {
            return "Standard".equals(mData.get("level"));
        }

        public boolean isEnterpriseLevel()
        {
            return "Enterprise".equals(mData.get("level"));
        }

        public boolean isUnlimitedServiceVolume()
        {
            return !mData.containsKey("servicesVolume");
        }

        public long getServicesVolume()
        {
            return (Long)mData.get("servicesVolume");
        }

        public long getAccountableNodeTopCount()
        {
            return (Long)mData.get("accountableNodeTopCount");
        }

        public void resetAccountableNodeTopCount()
        {
            mData.put("accountableNodeTopCount", 0L);
        }
    }
}

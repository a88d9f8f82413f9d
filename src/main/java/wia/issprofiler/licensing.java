/*
 * Services that report and manage the profiler license. getLicenseInfo describes the installed
 * license, isValidKey checks a candidate key on a separate validation-only profiler instance
 * without installing it, and setLicenseKey installs a key. Both readers fill a fresh document
 * through setLicenseInfoStruct and then, in a finally block, add default values and attach it to
 * the pipeline as LicenseInfo, so the document is written even when the service throws.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.Time;
import com.oblano.profiler.tracer.AbstractInvocationProfiler;
import com.oblano.profiler.tracer.LicenseException;
import com.oblano.tracy.aspects.IMethodCallData;
import com.oblano.wm.is.profiler.ServiceProfiler;

/**
 * The Licensing service collection.  Use for all specs and implementations related to licensing management.
 * Integration Server specific.
 *
 */
public final class licensing
{
    static final licensing _instance = new licensing();
    static licensing _newInstance() { return new licensing(); }

    static licensing _cast(Object o) { return (licensing)o; }

    //~--- methods ------------------------------------------------------------

    /**
     * Get information about the currently set license.
     * @param pipeline holds the optional resetSVTTop flag
     */
    public static final void getLicenseInfo(final IData pipeline)
            throws ServiceException
    {
        final IDataCursor pipelineCursor = pipeline.getCursor();
        // An absent flag reads as false.
        final boolean resetSVTTop = IDataUtil.getBoolean(pipelineCursor, "resetSVTTop");   // true or false
        final IData licenseInfoStruct = IDataFactory.create();
        final IDataCursor licenseInfoCursor = licenseInfoStruct.getCursor();
        boolean isValid = false;
        boolean isUnlimitedServiceVolume = false;
        String message = null;
        boolean foundValidInfo = false;

        try
        {
            final AbstractInvocationProfiler.LicenseInfo licenseInfo = ServiceProfiler.getLicenseInfo();

            if (licenseInfo != null)
            {
                // The document is filled before the validity check, so an invalid license still
                // exposes its details.
                setLicenseInfoStruct(licenseInfo, licenseInfoCursor);

                if (licenseInfo.isValid())
                {
                    // The top count is reset only after the document was filled, so the returned
                    // serviceNodesTopCount is the value before the reset.
                    if (true == resetSVTTop) licenseInfo.resetAccountableNodeTopCount();
                    foundValidInfo = true;
                }
                else
                {
                    final admin.VoiderHelper voiderHelper = admin.getVoiderHelper();

                    // An invalid license while the marker is present and the library is not loaded
                    // is explained as a deliberate block rather than left as an incomplete
                    // install.
                    if (voiderHelper.isActivated() && voiderHelper.isEffective())
                    {
                        message = "Service Profiler intentionally prevented from loading.";
                    }
                }
            }
        }
        catch (final Exception ex)
        {
            Throwable clipped;

            // ServiceException passes through unchanged; other exceptions are wrapped with their
            // message or class name.
            if (ex instanceof ServiceException) throw (ServiceException)ex;

            clipped = (Throwable)ex;

            String cause = clipped.getMessage();

            if (null == cause) cause = clipped.getClass().getName();
            throw new ServiceException(cause);
        }
        finally
        {
            if (!foundValidInfo)
            {
                // Without valid info both flags are forced false, overwriting what
                // setLicenseInfoStruct wrote; an invalid license that reported unlimited volume is
                // returned with false here.
                IDataUtil.put(licenseInfoCursor, "isValid", new Boolean(isValid));
                IDataUtil.put(licenseInfoCursor, "isUnlimitedServiceVolume", new Boolean(isUnlimitedServiceVolume));
            }

            // If we have another message, it will override the default message

            if (null == message)
            {
                // The default applies only when no statusMessage was set, for example when
                // getLicenseInfo returned null or an invalid license had no error status.
                if (null == IDataUtil.getString(licenseInfoCursor, "statusMessage"))
                {
                    IDataUtil.put(licenseInfoCursor, "statusMessage", "Installation Incomplete");
                }
            }
            else
            {
                IDataUtil.put(licenseInfoCursor, "statusMessage", message);
            }
            licenseInfoCursor.destroy();
            IDataUtil.put(pipelineCursor, "LicenseInfo", licenseInfoStruct);
            pipelineCursor.destroy();
        }
    }

    //~--- methods ------------------------------------------------------------

    /**
     * Check a license key and return related information.
     * @param key license key to check
     */
    public static final void isValidKey(final IData pipeline)
            throws ServiceException
    {
        final IDataCursor pipelineCursor = pipeline.getCursor();
        final IData licenseInfoStruct = IDataFactory.create();
        final IDataCursor licenseInfoCursor = licenseInfoStruct.getCursor();
        boolean isValid = false;
        boolean isUnlimitedServiceVolume = false;
        // This default survives every path except a valid key, where it is cleared.
        String message = "Invalid License";
        boolean foundGoodInfo = false;

        try
        {

            // Only the key string passed in is checked, not the currently installed license.

            final String customerKey = IDataUtil.getString(pipelineCursor, "key");

            // a separate profiler instance holds the key under test

            final ValidationServiceProfilerImpl aPro = new ValidationServiceProfilerImpl();

            // The key may be null and is handed to the profiler unchanged.
            aPro.setLicenseKey(customerKey);

            final AbstractInvocationProfiler.LicenseInfo licenseInfo = aPro.getLicenseInfo();

            if (licenseInfo != null)
            {
                if (licenseInfo.isValid())
                {
                    // Unlike getLicenseInfo, details are written only for a valid key, so an
                    // invalid one returns just the two false flags and a message.
                    setLicenseInfoStruct(licenseInfo, licenseInfoCursor);
                    message = null;
                    foundGoodInfo = true;
                }
            }
        }
        catch (final LicenseException lex)
        {
            // License and argument errors become the statusMessage instead of failing the service;
            // a null message leaves statusMessage unwritten.
            message = lex.getMessage();
        }
        catch (final IllegalArgumentException aex)
        {
            message = aex.getMessage();
        }
        catch (final Exception ex)
        {
            if (ex instanceof ServiceException) throw (ServiceException)ex;

            String cause = ex.getMessage();

            if (null == cause) cause = ex.getClass().getName();
            throw new ServiceException(cause);
        }
        finally
        {
            if (!foundGoodInfo)
            {
                IDataUtil.put(licenseInfoCursor, "isValid", new Boolean(isValid));
                IDataUtil.put(licenseInfoCursor, "isUnlimitedServiceVolume", new Boolean(isUnlimitedServiceVolume));
            }
            if (null != message)
            {
                IDataUtil.put(licenseInfoCursor, "statusMessage", message);
            }
            licenseInfoCursor.destroy();
            IDataUtil.put(pipelineCursor, "LicenseInfo", licenseInfoStruct);
            pipelineCursor.destroy();
        }
    }

    //~--- methods ------------------------------------------------------------

    /**
     * Associate a license key with an installation.
     * @param key license key
     * @throws ServiceException
     */
    public static final void setLicenseKey(final IData pipeline)
            throws ServiceException
    {
        final IDataCursor pipelineCursor = pipeline.getCursor();

        try
        {
            ServiceProfiler.setLicenseKey(IDataUtil.getString(pipelineCursor, "key"));
        }
        catch (final Exception ex)
        {
            // The message may be null, and no class-name fallback is applied here.
            throw new ServiceException(ex.getMessage());
        }
        finally
        {
            pipelineCursor.destroy();
        }
    }

    //~--- get methods --------------------------------------------------------

    private static void setLicenseInfoStruct(AbstractInvocationProfiler.LicenseInfo in_licenseInfo, IDataCursor in_licenseInfoCursor)
    {
        // isExpirable is used as a probe: a NullPointerException means the getters cannot be used,
        // and only isValid and statusMessage are written.
        boolean gettersAreForReal = true;

        try
        {
            in_licenseInfo.isExpirable();
        }
        catch (NullPointerException npe)
        {
            gettersAreForReal = false;
        }

        if (gettersAreForReal)
        {
            if (null != in_licenseInfo.getCustomerName())
                IDataUtil.put(in_licenseInfoCursor, "customerName", in_licenseInfo.getCustomerName().trim());
            IDataUtil.put(in_licenseInfoCursor, "isExpirable", new Boolean(in_licenseInfo.isExpirable()));
            if (null != in_licenseInfo.getExpirationDate())
                IDataUtil.put(in_licenseInfoCursor, "expirationDate", in_licenseInfo.getExpirationDate());
            IDataUtil.put(in_licenseInfoCursor, "isEvaluation", new Boolean(in_licenseInfo.isEvaluation()));

            String licenseLevelName = null;

            // Standard is tested first, so a license reporting both levels is named Standard.
            if (in_licenseInfo.isStandardLevel())
            {
                licenseLevelName = "Standard";
            }
            else if (in_licenseInfo.isEnterpriseLevel())
            {
                licenseLevelName = "Enterprise";
            }
            else
            {
                licenseLevelName = "undefined";
            }

            if (in_licenseInfo.isExpirable())
            {
                final Time daysLeftFromExpirationDate =
                        new Time().add(in_licenseInfo.getExpirationDate().getTime() - System.currentTimeMillis());
                int daysToExpiration = daysLeftFromExpirationDate.get(1);

                IDataUtil.put(in_licenseInfoCursor, "daysToExpiration", Integer.valueOf(daysToExpiration));

                final int EVALUATION_EXPIRATION_THRESHOLD_IN_DAYS = 7;
                final int PRODUCTION_WARNING_THRESHOLD_IN_DAYS = 20;
                final int PRODUCTION_EXPIRATION_THRESHOLD_IN_DAYS = 9;
                boolean isWarning = false;
                boolean isUrgent = false;

                // Evaluation licenses always warn and become urgent at 7 days or fewer. Production
                // warns at 20 or fewer and is urgent at 9 or fewer; example: 15 days gives warning
                // true and urgent false.
                if (in_licenseInfo.isEvaluation())
                {
                    isWarning = true;
                    isUrgent = (daysToExpiration < (EVALUATION_EXPIRATION_THRESHOLD_IN_DAYS + 1));
                }
                else
                {
                    isWarning = (daysToExpiration < (PRODUCTION_WARNING_THRESHOLD_IN_DAYS + 1));
                    isUrgent = (daysToExpiration < (PRODUCTION_EXPIRATION_THRESHOLD_IN_DAYS + 1));
                }

                IDataUtil.put(in_licenseInfoCursor, "isWarning", new Boolean(isWarning));
                IDataUtil.put(in_licenseInfoCursor, "isUrgent", new Boolean(isUrgent));
            }

            IDataUtil.put(in_licenseInfoCursor, "licenseLevelName", licenseLevelName);

            final boolean isUnlimitedServiceVolume = in_licenseInfo.isUnlimitedServiceVolume();

            // Volume figures are written only for limited licenses. Example: a top count of 120
            // against a volume of 100 sets isVolumeBreached; otherwise that key is absent, never
            // false.
            if (!isUnlimitedServiceVolume)
            {
                IDataUtil.put(in_licenseInfoCursor, "licensedServiceVolume", new Long(in_licenseInfo.getServicesVolume()));
                IDataUtil.put(in_licenseInfoCursor, "serviceNodesTopCount",
                              new Long(in_licenseInfo.getAccountableNodeTopCount()));
                if (in_licenseInfo.getAccountableNodeTopCount() > in_licenseInfo.getServicesVolume())
                {
                    IDataUtil.put(in_licenseInfoCursor, "isVolumeBreached", new Boolean(true));
                }
            }

            IDataUtil.put(in_licenseInfoCursor, "isUnlimitedServiceVolume", new Boolean(isUnlimitedServiceVolume));
        }

        IDataUtil.put(in_licenseInfoCursor, "isValid", new Boolean(in_licenseInfo.isValid()));

        String message = null;

        if (null != in_licenseInfo.getErrorStatus()) message = in_licenseInfo.getErrorStatus().getMessage();

        // "OK" appears only for a valid license without an error status; otherwise the error
        // message is written, which can be null.
        IDataUtil.put(in_licenseInfoCursor, "statusMessage", (null == message && in_licenseInfo.isValid()) ? "OK" : message);
    }

    //~--- classes ------------------------------------------------------------

    /**
     * Profiler instance used only to validate a license key; it profiles nothing.
     */
    private static final class ValidationServiceProfilerImpl extends AbstractInvocationProfiler
    {
        /**
         * isValidKey builds it through this constructor and then sets the key to test on it.
         */
        protected ValidationServiceProfilerImpl()
        {
            this("ISSPROF");
        }

        //~--- constructors ---------------------------------------------------

        private ValidationServiceProfilerImpl(final String profilerName)
        {
            super(profilerName);
        }

        //~--- methods --------------------------------------------------------

        @Override
        protected CallSignature getCallSignature(final IMethodCallData params)
        {
            return null;
        }

        @Override
        protected String getSignatureKey(final IMethodCallData params)
        {
            return null;
        }
    }

}

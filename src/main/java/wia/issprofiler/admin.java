/*
 * Integration Server Java services that administer the profiler: adding its entry to the server
 * UI, creating and assigning its ACL, finishing install and upgrade steps, starting and stopping
 * profiling, and reporting status. Each public static method takes the service pipeline as an
 * IData, reads inputs through a cursor and writes outputs back onto that same pipeline before
 * destroying the cursor. A nested helper keeps the "voider" state as a marker file in the working
 * directory. One helper instance, built from the static _instance, serves getStatus,
 * voiderActivate and voiderDeactivate, and reaches other classes through getVoiderHelper.
 * registerSolution names getSolutionInfo by its full service name, so the two must stay in step.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Debug;
import com.oblano.amabr.util.ExceptionHandler;
import com.oblano.wm.is.profiler.ServiceProfiler;
import com.oblano.wm.is.profiler.install.Completer;
import com.oblano.wm.is.util.ACLAdmin;

import java.io.File;
import java.io.IOException;

/**
 * The Admin service collection.  Use for wiring up packages and setting configuration.
 *
 */
public final class admin
{
    /**
     * Must stay declared above mIssprofVoider: static fields initialize in text order, and the
     * inner VoiderHelper is built from this instance, so moving it below would leave it null at
     * that point.
     */
    static final admin _instance = new admin();
    static admin _newInstance() { return new admin(); }

    static admin _cast(Object o) { return (admin)o; }

    //~--- methods ------------------------------------------------------------

    /**
     * Auto-registering callback method, invoked from the UI infrastructure
     * to initialize or query the state of the solution component.
     *
     * This method returns a minimal set of properties that can be
     * used in the navigator HTML code of the solution.
     *
     * Service signature expected by UI :
     *
     * <pre><tt>
     * DOCUMENT: wm.server.ui:solutionCallback
     * </tt></pre>
     */
    public static final void getSolutionInfo(final IData pipeline)
            throws ServiceException
    {
        // The four fixed keys are the properties the UI callback reads for the navigator HTML; url
        // is a server-relative path and target is the link target the entry opens in.
        final IDataCursor pipelineCursor = pipeline.getCursor();

        // -> status INFO

        IDataUtil.put(pipelineCursor, "name", "issprofiler");
        IDataUtil.put(pipelineCursor, "text", "Service Profiler");
        IDataUtil.put(pipelineCursor, "url", "/WiaServiceProfiler");
        IDataUtil.put(pipelineCursor, "target", "_issprofiler");
        pipelineCursor.destroy();
    }

    /*
     * Reports whether the profiler is loaded and started, along with the voider state
     * and the library load error, if any.
     */
    public static final void getStatus(final IData pFlow)
            throws ServiceException
    {
        IDataCursor $flowC = pFlow.getCursor();
        // Every flag starts false, so any step that is never reached reports false instead of
        // leaving a key unset.
        boolean isLoaded = false;
        boolean isStarted = false;
        boolean isStackTraceCapable = false;
        String stackTrace = null;
        String activationName = null;

        try
        {
            isStarted = ServiceProfiler.isActive();
            // isLoaded picks the branch below: an unloaded library reports its load error as a
            // stack trace, and only a loaded one is asked about Java stack trace capability.
            isLoaded = ServiceProfiler.isLibraryLoaded();

            if (!isLoaded)
            {
                stackTrace = ExceptionHandler.stackTraceToString(ServiceProfiler.getLibraryLoadError());
            }
            else
            {
                isStackTraceCapable = ServiceProfiler.isStackTraceCapable();
            }
            activationName = ServiceProfiler.getActivationName();
        }
        catch (final Throwable ex)
        {
            // Any Throwable, linkage errors included, forces both flags false and reports its own
            // stack trace; activationName stays null here because it is assigned last in the try
            // block.
            isLoaded = false;
            isStarted = false;
            stackTrace = ExceptionHandler.stackTraceToString(ex);
        }
        finally
        {
            // Read in finally so the voider state is reported even when the profiler calls above
            // failed.
            boolean isVoidActivated = mIssprofVoider.isActivated();
            boolean isVoidEffective = mIssprofVoider.isEffective();

            IDataUtil.put($flowC, "isStarted", new Boolean(isStarted));
            IDataUtil.put($flowC, "isLoaded", new Boolean(isLoaded));
            IDataUtil.put($flowC, "isVoidActivated", new Boolean(isVoidActivated));
            IDataUtil.put($flowC, "isVoidEffective", new Boolean(isVoidEffective));
            IDataUtil.put($flowC, "isJavaStackTraceCapable", new Boolean(isStackTraceCapable));

            // Only a non-blank name is written, so a blank name leaves the key absent rather than
            // empty.
            if (activationName != null && activationName.trim().length() > 0) IDataUtil.put($flowC, "activationName", activationName);

            if (null != stackTrace)
            {
                IDataUtil.put($flowC, "stackTrace", stackTrace);
                // The trace goes both to the caller and to the server log.
                Debug.log(8, "ISSPROF", stackTrace);
            }
            $flowC.destroy();
        }
    }

    //~--- methods ------------------------------------------------------------

    /**
     * Sets up the ACL needed by the solution and assigns it to the public services.
     *
     * Employs ACLAdmin for editing ACLs dynamically.
     *
     * @param cfgMap  A map of configuration values, optionally holding the reset and forced flags.
     * @see com.oblano.wm.is.util.ACLAdmin
     */
    public static final void initialize(final IData cfgMap)
            throws ServiceException
    {
        boolean reset = false;
        boolean forced = false;
        IDataCursor $cM = cfgMap.getCursor();

        if ($cM.first("reset"))
        {
            // A null value under reset keeps the default false.
            Boolean $b = (Boolean)$cM.getValue();

            if (null != $b) reset = $b.booleanValue();
        }

        // if user specifies reset, the auto-synch is skipped

        if (!reset)
        {
            // forced is read only without reset, because reset already rebuilds the group and
            // every assignment.
            if ($cM.first("forced"))
            {
                Boolean $b = (Boolean)$cM.getValue();

                if (null != $b) forced = $b.booleanValue();
            }
        }
        $cM.destroy();

        final String aclName = "WiaServiceProfilers";
        final String[] aclPkgs = {"wia.pub.issprofiler",};
        final String[] aclPrincipals = {"Administrators", "Developers",};
        final String[] browseACLs = {"wia.pub.issprofiler.analyze:codeCoverage", "wia.pub.issprofiler.ui.codeCoverage",};
        boolean successful = true;
        String failStid = null;

        // Auto-sync: when the group exists and neither flag is set, any package mapped to a
        // different ACL turns forced on, so all packages are reassigned together rather than one
        // by one. Example: wia.pub.issprofiler mapped to some other ACL makes forced true and runs
        // the whole block below.
        if (null != ACLManager.getGroup(aclName))
        {
            if (!reset && !forced)
            {

                // protect existing assignments -- synch all or none

                final int pkgsNum = aclPkgs.length;

                for (int rover = 0; rover < pkgsNum; rover++)
                {
                    if (!aclName.equals(ACLManager.getAclGroup(aclPkgs[rover])))
                    {
                        forced = true;
                        break;
                    }
                }
            }
        }

        // When the group exists, all packages already use it and no flag is set, nothing is
        // changed or saved, but the ACL name is still returned.
        if ((null == ACLManager.getGroup(aclName)) || forced || reset)
        {
            if (reset)
            {
                try
                {
                    // A failed delete is only logged; the group then still exists, so it is not
                    // recreated below, yet the assignments are reapplied.
                    ACLManager.deleteGroup(aclName);
                }
                catch (final IOException iex)
                {
                    Debug.log(4, "INIT ISSPROF", ExceptionHandler.stackTraceToString(iex));
                }
            }

            if (null == ACLManager.getGroup(aclName))
            {
                // The new group lists the Administrators and Developers principals.
                ACLAdmin.createACL(aclName, aclPrincipals, null);
            }

            // If this instruction fails, the auto-syncing will default to -forced- always

            for (int rover = aclPkgs.length; rover-- > 0;)
            {
                // Counts down from the array length to zero using a post-decrement test;
                // assignment order does not matter.
                ACLManager.setAclGroup(aclPkgs[rover], aclName);
            }

            for (int rover = 0; rover < browseACLs.length; rover++)
            {
                // The browse ACL of the code coverage services goes to WiaPrivate, a group this
                // method neither creates nor checks.
                ACLManager.setBrowseAclGroup(browseACLs[rover], "WiaPrivate");
            }

            // With the exception of the FS cache, auto-saving to the file system should not fail
            // in a package. Roll-backs would be overkill.

            try
            {
                ACLManager.save();
                // The ACL map is written to aclmap_sm.cnf in the server's config directory, after
                // the ACL store itself is saved.
                ACLManager.saveAclMap(new File(Server.getConfDir(), "aclmap_sm.cnf"));
            }
            catch (final IOException ioex)
            {
                // The message becomes the failure text returned to the caller, with the class name
                // standing in when the exception carries none.
                failStid = ioex.getMessage();

                if (null == failStid) failStid = ioex.getClass().getName();
                Debug.log(4, "INIT ISSPROF save", ExceptionHandler.stackTraceToString(ioex));
            }
        }
        // successful turns false only when the save step threw an IOException.
        successful = (null == failStid);

        // customize the mapping to be returned to the code assembler

        IDataCursor $rM = cfgMap.getCursor();

        // insertAfter adds new entries instead of replacing existing ACLs or message keys in
        // cfgMap.
        $rM.insertAfter("ACLs", new String[] { aclName,});
        if (!successful) $rM.insertAfter("message", failStid);
        $rM.destroy();
    }

    /**
     * Completes the installation of the Service Profiler by creating its tool folder.
     */
    public static final void install(final IData pipe)
            throws ServiceException
    {
        try
        {
            // Failures are not rethrown; they come back as a message in the pipeline so the
            // calling flow can carry on and report it.
            Completer.createToolFolder();
        }
        catch (final Throwable ex)
        {
            IDataCursor pCursor = pipe.getCursor();

            pCursor.insertAfter("message", "Error completing installation :: " + getExceptionMessage(ex));
            pCursor.destroy();
        }
    }

    public static final void prepareNextUpgrade(final IData pipe)
            throws ServiceException
    {
        try
        {
            // Same pattern as install: errors are returned as a pipeline message, not thrown.
            Completer.prepareNextUpgrade();
        }
        catch (final Throwable ex)
        {
            IDataCursor pCursor = pipe.getCursor();

            pCursor.insertAfter("message", "Error preparing next upgrade :: " + getExceptionMessage(ex));
            pCursor.destroy();
        }
    }

    /**
     * Add the ISSPROF Solution to the solution selector.
     */
    public static final void registerSolution(final IData ignoreThis)
            throws ServiceException
    {
        // A fresh input document is built; the pipeline passed in is not read.
        final IData input = IDataFactory.create();
        final IDataCursor inputCursor = input.getCursor();

        inputCursor.insertAfter("callback", "wia.issprofiler.admin:getSolutionInfo");
        inputCursor.destroy();

        try
        {
            Service.doInvoke("wm.server.ui", "addSolution", input);
        }
        catch (final Exception e)
        {
            // Any failure, whether from the invoke or from the invoked service, becomes one
            // ServiceException carrying its message or class name.
            throw new ServiceException("Error while registering IS Service Profiler: '"
                    + getExceptionMessage(e) + "'");
        }
    }

    //~--- methods ------------------------------------------------------------

    /**
     * Starts the service profiler
     *
     * @param flow  NA
     * @throws ServiceException
     */
    public static final void start(final IData flow)
            throws ServiceException
    {
        IDataCursor $flowC = flow.getCursor();

        try
        {
            final String serverNameOpt = IDataUtil.getString($flowC, "serverName");
            // A blank activationName is normalized to null, so the profiler never receives an
            // empty string.
            String activationName = IDataUtil.getString($flowC, "activationName");

            if (null != activationName)
            {
                activationName = activationName.trim();
                if (activationName.length() == 0) activationName = null;
            }
            final String serverName = ServerAPI.getServerName();
            int serverPort = ServerAPI.getCurrentPort();

            // -1 means no current port is known for this call; the port is then requested from
            // wm.server.admin:getServerHost, and any failure there is ignored, leaving -1.
            if (serverPort == -1)
            {
                try
                {
                    IData serverHost = Service.doInvoke("wm.server.admin", "getServerHost", IDataFactory.create());

                    if (null != serverHost)
                    {
                        IDataCursor serverHostC = serverHost.getCursor();
                        final int PORTUNKNOWN = -1;

                        serverPort = IDataUtil.getInt(serverHostC, "serverPort", PORTUNKNOWN);
                        serverHostC.destroy();
                    }
                }
                catch (final Throwable ex)
                {
                }
            }

            // Example: server name "host" and port 5555 give "host:5555"; an unresolved port gives
            // "host:-1", which api's snapshot services later repair before taking a snapshot.
            final String defaultServerName = serverName + ":" + serverPort;
            final String serverNameImpl = (null == serverNameOpt) ? defaultServerName : serverNameOpt;

            // Activate the ServerProfiler

            ServiceProfiler.activate(serverNameImpl, activationName);

            // Returns these info to the console.

            IDataUtil.put($flowC, "default", defaultServerName);
            // registered is read back from the profiler after activation and can differ from the
            // default when serverName was supplied.
            IDataUtil.put($flowC, "registered", ServiceProfiler.getServerName());
            IDataUtil.put($flowC, "activation", activationName);
        }
        catch (final Exception e)
        {
            // Exceptions are rewrapped with their message or class name; the finally block
            // destroys the cursor whether or not activation succeeded.
            throw new ServiceException(getExceptionMessage(e));
        }
        finally
        {
            $flowC.destroy();
        }
    }

    /**
     * Stops the service profiler
     *
     * @param flow  NA
     * @throws ServiceException
     */
    public static final void stop(final IData flow)
            throws ServiceException
    {
        // Writes nothing to the pipeline; any exception thrown by deactivate passes straight to
        // the caller.
        ServiceProfiler.deactivate();
    }

    //~--- methods ------------------------------------------------------------

    public static final void voiderActivate(final IData flow)
            throws ServiceException
    {
        IDataCursor $flowC = flow.getCursor();

        try
        {
            // Any failure creating the marker file is rethrown, but the finally block still writes
            // the actual activation state to the pipeline.
            mIssprofVoider.activate();
        }
        catch (final Throwable ex)
        {
            throw new ServiceException(getExceptionMessage(ex));
        }
        finally
        {
            IDataUtil.put($flowC, "isVoidActivated", new Boolean(mIssprofVoider.isActivated()));
            $flowC.destroy();
        }
    }

    public static final void voiderDeactivate(final IData flow)
            throws ServiceException
    {
        IDataCursor $flowC = flow.getCursor();

        try
        {
            // Mirrors voiderActivate: the resulting state is written even when deleting the marker
            // fails.
            mIssprofVoider.deactivate();
        }
        catch (final Throwable ex)
        {
            throw new ServiceException(getExceptionMessage(ex));
        }
        finally
        {
            IDataUtil.put($flowC, "isVoidActivated", new Boolean(mIssprofVoider.isActivated()));
            $flowC.destroy();
        }
    }

    /**
     * Its only state is the marker file: present means activated. The relative path resolves
     * against the JVM working directory, so every instance sees the same state and it persists
     * while the file remains.
     */
    public class VoiderHelper
    {

        // marker file, relative to the working directory

        private static final String FILE_NAME = "ISSPROF_VOID";

        //~--- methods --------------------------------------------------------

        private File getReferenceFile()
        {
            return new File(FILE_NAME);
        }

        public void activate()
                throws IOException
        {
            File reference = getReferenceFile();

            // createNewFile is called only when the file is missing; an existing marker is left as
            // is.
            if (!reference.exists()) reference.createNewFile();
        }

        //~--- methods --------------------------------------------------------

        public void deactivate()
                throws IOException
        {
            File reference = getReferenceFile();

            // The result of delete is ignored, so isActivated is the reliable readout afterwards.
            if (reference.exists()) reference.delete();
        }

        //~--- methods --------------------------------------------------------

        public boolean isActivated()
        {
            return getReferenceFile().exists();
        }

        //~--- methods --------------------------------------------------------

        public boolean isEffective()
        {
            // Any failure while checking counts as not loaded.
            boolean isLoaded;

            try
            {
                isLoaded = ServiceProfiler.isLibraryLoaded();
            }
            catch (final Throwable ex)
            {
                isLoaded = false;
            }

            // True when loaded and activated differ. Marker present and library not loaded gives
            // true, as does no marker and library loaded; marker present but library loaded anyway
            // gives false, and neither gives false.
            return (isLoaded != isActivated());
        }
    }

    //~--- get methods --------------------------------------------------------

    public static VoiderHelper getVoiderHelper()
    {
        // Hands out the single shared helper, so other services read the same marker state as
        // admin.
        return mIssprofVoider;
    }

    //~--- fields -------------------------------------------------------------

    // The voider enabler is a singleton resource that Admin deals with

    private static VoiderHelper mIssprofVoider = _instance.new VoiderHelper();

    //~--- methods ------------------------------------------------------------

    private static String getExceptionMessage(final Throwable ex)
    {
        // Falls back to the exception's class name when it has no message, so callers never get a
        // null text.
        String cause = ex.getMessage();

        if (null == cause) cause = ex.getClass().getName();

        return cause;
    }

}

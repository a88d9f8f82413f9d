// Stand-in for the profiler core library: the service profiler engine. It listens to the
// invoke chain of the Integration Server stand-in and records the calls made as a call tree.
package com.oblano.wm.is.profiler;

import com.oblano.profiler.tracer.AbstractInvocationProfiler;
import com.oblano.profiler.tracer.LicenseException;
import com.oblano.profiler.tracer.SnapshotParameters;
import com.oblano.tracy.aspects.IMethodCallData;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeListener;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public final class ServiceProfiler
{
    // The library is prevented from loading while the voider's marker file stands in the working directory.
    private static final Throwable sLoadError = new File("ISSPROF_VOID").exists()
        ? new IllegalStateException("The profiler library was prevented from loading by the marker file ISSPROF_VOID.")
        : null;

    private static final AbstractInvocationProfiler sLicensing = new AbstractInvocationProfiler("ISSPROF")
    {
        // Serves the licence alone: the engine below names the calls itself.
        protected CallSignature getCallSignature(IMethodCallData params)
        {
            return null;
        }

        protected String getSignatureKey(IMethodCallData params)
        {
            return null;
        }
    };

    private static final ThreadMXBean sThreads = ManagementFactory.getThreadMXBean();
    private static final InvokeListener sListener = new Recorder();

    private static String sServerName = ServerAPI.getServerName() + ":-1";
    private static String sActivationName;
    private static boolean sActive;
    private static Sample sSample = new Sample();

    public static boolean isLibraryLoaded()
    {
        return null == sLoadError;
    }

    public static Throwable getLibraryLoadError()
    {
        return sLoadError;
    }

    public static boolean isStackTraceCapable()
    {
        return Thread.currentThread().getStackTrace().length > 0;
    }

    public static synchronized void activate(String serverName, String activationName)
    {
        if (!isLibraryLoaded()) throw new IllegalStateException("The profiler library is not loaded.", sLoadError);
        sServerName = serverName;
        sActivationName = activationName;
        sSample = new Sample();
        sActive = true;
        Service.setInvokeListener(sListener);
    }

    public static synchronized void deactivate()
    {
        Service.setInvokeListener(null);
        if (sActive) sSample.mEnd = System.currentTimeMillis();
        sActive = false;
    }

    public static synchronized boolean isActive()
    {
        return sActive;
    }

    public static synchronized String getServerName()
    {
        return sServerName;
    }

    public static synchronized void setServerName(String serverName)
    {
        sServerName = serverName;
    }

    public static synchronized String getActivationName()
    {
        return sActivationName;
    }

    public static AbstractInvocationProfiler.LicenseInfo getLicenseInfo()
    {
        return sLicensing.getLicenseInfo();
    }

    public static void setLicenseKey(String key) throws LicenseException
    {
        sLicensing.setLicenseKey(key);
    }

    /** The sample as XML in that encoding (UTF-8 when none is given); reset begins a new sample. */
    public static synchronized InputStream takeXmlSnapshot(String encoding, boolean reset) throws XMLStreamException
    {
        InputStream xml = takeXmlSnapshot(encoding, new SnapshotParameters());

        if (reset) sSample = new Sample();
        return xml;
    }

    public static synchronized InputStream takeXmlSnapshot(String encoding, SnapshotParameters parameters)
        throws XMLStreamException
    {
        if (!isLibraryLoaded()) throw new IllegalStateException("The profiler library is not loaded.", sLoadError);

        String charset = (null == encoding || encoding.trim().length() == 0) ? "UTF-8" : encoding.trim();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(bytes, charset);
        long end = sActive ? System.currentTimeMillis() : sSample.mEnd;

        xml.writeStartDocument(charset, "1.0");
        xml.writeStartElement("service-counters");
        xml.writeAttribute("sample-key", sSample.mKey);
        xml.writeAttribute("server-name", sServerName);
        xml.writeAttribute("sample-begin-time", format(sSample.mBegin));
        xml.writeAttribute("sample-end-time", format(end));
        xml.writeAttribute("sample-begin-time-ms", String.valueOf(sSample.mBegin));
        xml.writeAttribute("sample-end-time-ms", String.valueOf(end));
        xml.writeAttribute("sample-max-thread-count", String.valueOf(sSample.mMaxThreads));
        for (Node node : sSample.mRoot.mChildren.values())
        {
            writeNode(xml, node, Collections.<Node>emptySet());
        }
        if (parameters.isThreadDumpIncluded()) writeThreads(xml, parameters.isJavaStackTraceIncluded());
        xml.writeEndElement();
        xml.writeEndDocument();
        xml.close();
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    private static String format(long millis)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
    }

    /** Writes the node and its subtree, leaving out nodes with no finished call that are not on the stack. */
    private static void writeNode(XMLStreamWriter xml, Node node, Set<Node> onStack) throws XMLStreamException
    {
        if (!isShown(node, onStack)) return;
        xml.writeStartElement("invocation");
        xml.writeAttribute("service", node.mService);
        if (null != node.mParent.mService) xml.writeAttribute("calling-service", node.mParent.mService);

        String[] names = {"call-count", "exception-count", "elapsed-ms", "cpu-ns", "min-elapsed-ms", "max-elapsed-ms",
            "min-cpu-ns", "max-cpu-ns"};
        long[] values = {node.mCalls, node.mExceptions, node.mElapsed, node.mCpu, node.mMinElapsed, node.mMaxElapsed,
            node.mMinCpu, node.mMaxCpu};

        for (int i = 0; i < names.length; i++) xml.writeAttribute(names[i], String.valueOf(values[i]));
        if (node.mUnlicensed)
        {
            xml.writeAttribute("unlicensed", "true");
            xml.writeAttribute("aggregated-count", String.valueOf(node.mServices.size()));
        }
        for (String user : node.mUsers)
        {
            xml.writeStartElement("user-names");
            xml.writeCharacters(user);
            xml.writeEndElement();
        }
        if (!node.mChildren.isEmpty())
        {
            xml.writeStartElement("child-invocations");
            for (Node child : node.mChildren.values()) writeNode(xml, child, onStack);
            xml.writeEndElement();
        }
        xml.writeEndElement();
    }

    private static boolean isShown(Node node, Set<Node> onStack)
    {
        if (node.mCalls > 0 || onStack.contains(node)) return true;
        for (Node child : node.mChildren.values())
        {
            if (isShown(child, onStack)) return true;
        }
        return false;
    }

    /** A thread element per thread now inside a profiled service. */
    private static void writeThreads(XMLStreamWriter xml, boolean withJavaStackTrace) throws XMLStreamException
    {
        xml.writeStartElement("running-threads");
        for (Map.Entry<Thread, Deque<Frame>> running : sSample.mStacks.entrySet())
        {
            Thread thread = running.getKey();
            Deque<Frame> stack = running.getValue();
            Set<Node> onStack = new HashSet<Node>();

            xml.writeStartElement("thread");
            xml.writeAttribute("name", thread.getName());
            xml.writeAttribute("last-event-begin-time", format(stack.peek().mBeginMillis));
            xml.writeAttribute("last-event-begin-cpu-ns", String.valueOf(stack.peek().mBeginCpu));
            xml.writeStartElement("call-stack");
            for (Iterator<Frame> frames = stack.descendingIterator(); frames.hasNext();)
            {
                Frame frame = frames.next();

                onStack.add(frame.mNode);
                xml.writeEmptyElement("frame");
                xml.writeAttribute("service", frame.mNode.mService);
                xml.writeAttribute("begin-time", format(frame.mBeginMillis));
            }
            xml.writeEndElement();
            xml.writeStartElement("root-invocation");
            writeNode(xml, stack.peekLast().mNode, onStack);
            xml.writeEndElement();
            if (withJavaStackTrace)
            {
                StringBuilder trace = new StringBuilder();

                for (StackTraceElement element : thread.getStackTrace()) trace.append("\tat ").append(element).append('\n');
                xml.writeStartElement("thread-info");
                xml.writeCharacters(trace.toString());
                xml.writeEndElement();
            }
            xml.writeEndElement();
        }
        xml.writeEndElement();
    }

    private static long cpuNanos()
    {
        return sThreads.isCurrentThreadCpuTimeSupported() ? sThreads.getCurrentThreadCpuTime() : 0;
    }

    /** A node of the call tree: one service, or one package's unlicensed services, under its caller. */
    private static final class Node
    {
        final String mService;
        final Node mParent;
        final Map<String, Node> mChildren = new LinkedHashMap<String, Node>();
        final Set<String> mServices = new TreeSet<String>();
        final Set<String> mUsers = new TreeSet<String>();
        boolean mUnlicensed;
        long mCalls, mExceptions, mElapsed, mCpu, mMinElapsed, mMaxElapsed, mMinCpu, mMaxCpu;

        Node(String service, Node parent)
        {
            mService = service;
            mParent = parent;
        }

        void record(Frame frame, long elapsed, long cpu, boolean failed)
        {
            mServices.add(frame.mServiceName);
            mUsers.add(frame.mUser);
            mMinElapsed = (mCalls == 0) ? elapsed : Math.min(mMinElapsed, elapsed);
            mMinCpu = (mCalls == 0) ? cpu : Math.min(mMinCpu, cpu);
            mMaxElapsed = Math.max(mMaxElapsed, elapsed);
            mMaxCpu = Math.max(mMaxCpu, cpu);
            mCalls++;
            if (failed) mExceptions++;
            mElapsed += elapsed;
            mCpu += cpu;
        }
    }

    /** A service running on a thread. */
    private static final class Frame
    {
        final Node mNode;
        final String mServiceName;
        final String mUser;
        final long mBeginMillis = System.currentTimeMillis();
        final long mBeginCpu = cpuNanos();

        Frame(Node node, String serviceName, String user)
        {
            mNode = node;
            mServiceName = serviceName;
            mUser = user;
        }
    }

    private static final class Sample
    {
        final String mKey = UUID.randomUUID().toString();
        final long mBegin = System.currentTimeMillis();
        long mEnd = mBegin;
        final Node mRoot = new Node(null, null);
        final Map<Thread, Deque<Frame>> mStacks = new LinkedHashMap<Thread, Deque<Frame>>();
        // the services counted under their own names, within the licensed service volume
        final Set<String> mOwnNames = new HashSet<String>();
        int mMaxThreads;
    }

    /** Records each invocation that the server reports while the profiler is active. */
    private static final class Recorder implements InvokeListener
    {
        public void invokeBegin(BaseService service, String user)
        {
            synchronized (ServiceProfiler.class)
            {
                Deque<Frame> stack = sSample.mStacks.computeIfAbsent(Thread.currentThread(), t -> new ArrayDeque<Frame>());
                Node parent = stack.isEmpty() ? sSample.mRoot : stack.peek().mNode;
                String pkg = service.getPackage().getName();
                boolean licensed = sSample.mOwnNames.contains(service.getName()) || sSample.mOwnNames.size() < licensedVolume();

                if (licensed) sSample.mOwnNames.add(service.getName());

                String key = pkg + "/" + (licensed ? service.getName() : "[unlicensed]");
                Node node = parent.mChildren.computeIfAbsent(key, k -> new Node(k, parent));

                node.mUnlicensed = !licensed;
                stack.push(new Frame(node, service.getName(), user));
                sSample.mMaxThreads = Math.max(sSample.mMaxThreads, sSample.mStacks.size());
            }
        }

        public void invokeEnd(BaseService service, boolean failed)
        {
            synchronized (ServiceProfiler.class)
            {
                Deque<Frame> stack = sSample.mStacks.get(Thread.currentThread());

                // an invocation begun before this sample started is not recorded
                if (null == stack || !stack.peek().mServiceName.equals(service.getName())) return;

                Frame frame = stack.pop();

                if (stack.isEmpty()) sSample.mStacks.remove(Thread.currentThread());
                frame.mNode.record(frame, System.currentTimeMillis() - frame.mBeginMillis, cpuNanos() - frame.mBeginCpu, failed);
            }
        }

        /** How many services count under their own names: none without a valid licence. */
        private static long licensedVolume()
        {
            AbstractInvocationProfiler.LicenseInfo licence = sLicensing.getLicenseInfo();

            if (!licence.isValid()) return 0;
            return licence.isUnlimitedServiceVolume() ? Long.MAX_VALUE : licence.getServicesVolume();
        }
    }
}

package wia.issprofiler.data;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.StringOfItems;
import com.oblano.wm.is.util.ServiceInfo;

import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Contains a collection of methods for converting between different XML 
 * formats and other XML/document-related tasks.
 */
public final class snapshot {

	/**
	 * MetaServiceTypes is a non-static inner class, so static code needs an enclosing instance to
	 * create one, as in _instance.new MetaServiceTypes(...).
	 */
	static final snapshot _instance = new snapshot();

    static snapshot _newInstance() { return new snapshot(); }

    static snapshot _cast(Object o) { return (snapshot)o; }

	/** Service type used when a type cannot be determined */
	public static final String SERVICE_TYPE_UNKNOWN = "warning";

	/** Service type used for unlicensed services */
	public static final String SERVICE_TYPE_UNLICENSED = "unlicensed";

    // Field names of the target document and element names of the profiler output
    private static final java.lang.String 
        SERVICETYPE = "ServiceType", 
        SVCNAME = "ServiceName",
        PACKAGE = "PackageName",
        CALLSITE = "CallingServiceName",
        CALLCOUNT = "CallCount",
        EXCEPCOUNT = "ExceptionCount",
        TIMEELAPSED = "ElapsedMillis", 
        ELPSBEGIN = "SampleBeginTime", 
        ELPSEND = "SampleEndTime",
        CPUNANOS = "CPUNanos",
        MINELAPSED = "MinElapsedMillis", 
        MAXELAPSED = "MaxElapsedMillis",
        MINCPU = "MinCPUNanos",
        MAXCPU = "MaxCPUNanos", 
        ISUNLIC = "IsUnlicensed", 
        AGGCOUNT = "AggregatedCount",
        SERVERNAME = "ServerName", 
        INV = "invocation",
        CHILD = "child-invocations", 
        SMPLKEY = "SampleKey", 
        MAXTHREADS = "MaxThreadCount",
        USERNAME = "UserNames", 
        METADATA = "metadata";

	/**
	 * wia.issprofiler.data.snapshot:enrichment
	 * 
	 * Accepts the output of the ISS profiler as input.  The service will enrich
	 * the service stats data element with meta data about used services. 
	 */
	public static final void enrichment (IData pipeline)
	throws ServiceException {
		// Expects snapshot/service-counters/invocation in the pipeline. If snapshot or
		// service-counters is missing, the method returns without changing anything.
		IDataCursor pipelineCursor = pipeline.getCursor();
		try {
			IData _snapshot = IDataUtil.getIData(pipelineCursor, "snapshot");
			if (null != _snapshot) {
				IDataCursor _snapshotCursor = _snapshot.getCursor();

				IData _serviceCounters = IDataUtil.getIData(_snapshotCursor, "service-counters");
				if (null != _serviceCounters) {
					IDataCursor _serviceCountersCursor = _serviceCounters.getCursor();

					// assign service type IDs to all invocation elements
					MetaServiceTypes mst = _instance.new MetaServiceTypes();
					// One MetaServiceTypes is shared across the whole invocation tree, so a type
					// name gets the same id wherever it appears. This walk must finish before the
					// metadata is stored, because getId adds new names to mst while it runs.
					processInvocations(IDataUtil.getIDataArray(_serviceCountersCursor, "invocation"), mst);

					IDataUtil.put(_serviceCountersCursor, "metadata", mst.getAsIData());
					_serviceCountersCursor.destroy();
				}
				_snapshotCursor.destroy();
			}
		} catch (java.lang.Exception e) {
			// Only the message text is carried into the ServiceException; the original exception
			// is not attached.
			throw new ServiceException(e.getMessage());
		}
		finally {
			pipelineCursor.destroy();
		}
	}
    
     /**
     * wia.issprofiler.data.snapshot:merge
     * 
     * Merges two ISS profiler outputs as if they originated from the same
     * profiling session. If only one of them is present, it is inserted 
     * as "snapshot".
     * 
     * @param p_PipelineData.snapshot snapshot that receives the merged data
     * @param p_PipelineData.merge snapshot to be merged into it
     */
    public static final void merge (IData p_PipelineData)
    throws ServiceException {
        // Both inputs are read before the try block. The pipeline cursor is then released in the
        // finally block whatever happens.
        IDataCursor pipelineCursor = p_PipelineData.getCursor();
        IData _snapshot = IDataUtil.getIData(pipelineCursor, "snapshot");
        IData _merge = IDataUtil.getIData(pipelineCursor, "merge");
        try {
            // nothing to do unless at least one of the inputs is present
            boolean bProcess = (null != _merge || null != _snapshot);
            // There are three cases. If neither input is present, the pipeline is left alone. If
            // only one is present, it becomes the snapshot result and processing stops. If both
            // are present, the full merge below runs.
            if (bProcess) { 
                // normalize input if only one present
                if (null == _snapshot) {
                    // With only merge given, it becomes the snapshot as it is, with no type id
                    // remapping, since there is no other table to map against.
                    pipelineCursor.insertAfter("snapshot", _merge);
                    bProcess = false; // nothing more to do here
                } else if (null == _merge) {
                    IDataUtil.put(pipelineCursor, "snapshot", _snapshot);
                    bProcess = false; // nothing more to do here
                }
            }

            // Both snapshots exist at this point. Only their service-counters documents are
            // merged; if either one lacks them, nothing changes and no error is raised.
            if (bProcess) {
                // get the service-counters from each element and 
                // check if both are valid 
                String key = "service-counters";
                IDataCursor _snapshotCursor = _snapshot.getCursor();
                IDataCursor _mergeCursor = _merge.getCursor();
                IData _snapshotCounters = IDataUtil.getIData(_snapshotCursor, key);
                IData _mergeCounters = IDataUtil.getIData(_mergeCursor, key);
                boolean bCounters = (null != _snapshotCounters && null != _mergeCounters);
                _mergeCursor.destroy();
                _snapshotCursor.destroy();

                if (bCounters) {
                    IDataCursor _snapshotCountersCursor = _snapshotCounters.getCursor();
                    IDataCursor _mergeCountersCursor = _mergeCounters.getCursor();
                    try {
                        // The metadata step must come before the invocation merge, because it
                        // returns the id map that the invocation merge uses to translate the merge
                        // snapshot's type ids into the source's numbering.
                        XMLSnapshotMergeHeader(_snapshotCountersCursor, _mergeCountersCursor);
                        // merge metadata - this enables accurate service type reporting
                        Map p_stypemap = XMLSnapshotMergeMetadata(
                            _snapshotCountersCursor, 
                            _mergeCountersCursor
                        );
                        // merge the service counters
                        XMLSnapshotMergeInvocations(
                            _snapshotCountersCursor, 
                            _mergeCountersCursor, 
                            p_stypemap
                        );
                    } finally {
                        _mergeCountersCursor.destroy();
                        _snapshotCountersCursor.destroy();
                    }
                }
            }
        } catch (Throwable e) { 
            // A ServiceException from the helpers keeps its own message. Anything else, such as a
            // NumberFormatException or ParseException from a malformed attribute, is wrapped with
            // its message, or with its class name when there is no message.
            if (e instanceof ServiceException) { 
                throw (ServiceException)e;
            } else { 
                throw new ServiceException(getExceptionMessage(e));
            } 
        } finally {
            pipelineCursor.destroy();
        }
    }

	/** 
	 * wia.issprofiler.data.snapshot:toDocument
	 * 
	 * Transforms an ISS profiler output document to the target document type.
	 *
	 * (S) source IData
	 *
	 * where source is a properly formatted IS profiler document
	 * 
	 * (T) target IData
	 */
    public static final void toDocument (IData p_PipelineData)
			throws ServiceException {

        // Reads source and builds target only when source has service-counters. With no source, or
        // no counters, nothing is put and target is absent from the pipeline.
        IDataCursor pipelineCursor = p_PipelineData.getCursor();
        
        IData _source = IDataUtil.getIData(pipelineCursor, "source");
        IData target = null;
		try {
            if (_source != null) {
                // extract source
                IDataCursor _sourceCursor = _source.getCursor();
                try {			
                    IData serviceCounters = IDataUtil.getIData(_sourceCursor, "service-counters");
                    if (serviceCounters != null) {
                        // target is only created if service counters are present
                        target = IDataFactory.create();
                        IDataCursor targetCursor = target.getCursor();
                        IDataCursor serviceCtrCursor = serviceCounters.getCursor();
                        try {
                            // capture header
                            IDataUtil.put(
                                targetCursor, 
                                SMPLKEY, 
                                IDataUtil.getString(serviceCtrCursor, "@sample-key")
                            );
                            IDataUtil.put(
                                targetCursor, 
                                SERVERNAME, 
                                IDataUtil.getString(serviceCtrCursor, "@server-name")
                            );
                            // Both sample times must be text in the form yyyy-MM-dd HH:mm:ss.SSS.
                            // A missing or unparseable value makes the whole call fail as a
                            // ServiceException.
                            IDataUtil.put(
                                targetCursor, 
                                ELPSBEGIN, 
                                toDate(IDataUtil.getString(serviceCtrCursor, "@sample-begin-time"))
                            );
                            IDataUtil.put(
                                targetCursor, 
                                ELPSEND, 
                                toDate(IDataUtil.getString(serviceCtrCursor, "@sample-end-time"))
                            );
                            // A missing or non-numeric thread count becomes 0 instead of an error;
                            // for example, "abc" gives 0.
                            IDataUtil.put(
                                targetCursor, 
                                MAXTHREADS, 
                                toInteger(IDataUtil.getString(serviceCtrCursor, "@sample-max-thread-count"))
                            );
                            // Type names are emitted only when the counters carry non-empty
                            // metadata, as written by enrichment. Otherwise mst stays null and
                            // getInvocation leaves ServiceType out.
                            MetaServiceTypes mst = null;
                            if (serviceCtrCursor.first(METADATA)) {
                                mst = _instance.new MetaServiceTypes((IData)serviceCtrCursor.getValue());
                                if (mst.size() == 0) { 
                                    mst = null;
                                } 
                            } 
                            // capture invocations (and children)
                            IData[] invs = getInvocations(
                                IDataUtil.getIDataArray(serviceCtrCursor, INV), 
                                mst
                            );
                            // RootInvocations is null when the counters hold no invocation array
                            // or an empty one, because getInvocations returns null in both cases.
                            IDataUtil.put(targetCursor, "RootInvocations", invs);
                            
                        } finally {
                            targetCursor.destroy();
                            serviceCtrCursor.destroy();
                        }
                        // insert the target into the pipeline
                        IDataUtil.put(pipelineCursor, "target", target);
                    }
                }
                finally {
                    _sourceCursor.destroy();    
                }
            }
		} catch (java.lang.Exception e) {
			throw new ServiceException(e.getMessage());
		} finally {
            pipelineCursor.destroy();
        }
    }

    // -----------------------------------------------------------------------------
    // Private methods
    // -----------------------------------------------------------------------------

    /*
     * Attempt to determine service type from a service's name. 
     */
	private static String getServiceType(java.lang.String svcName) {
		// Any exception from the ServiceInfo lookup becomes a fallback type instead of being
		// passed on. The literal name [unlicensed] maps to SERVICE_TYPE_UNLICENSED, and every
		// other name maps to SERVICE_TYPE_UNKNOWN.
		String ret;
		try {
			ret = ServiceInfo.getServiceType(svcName);
		} catch (java.lang.Exception e) {
			if ("[unlicensed]".equals(svcName)) {
				ret = SERVICE_TYPE_UNLICENSED;
			} else
				ret = SERVICE_TYPE_UNKNOWN;
		}
		return ret;
	}

	/*
	 * Get the service element of a service folder:service tuple. This is 
	 * a very simple method as we are matching the functionality of 
	 * layered invocation calling. We must be able to look up based on 
	 * the service name alone. 
	 */
	private static String getServiceName(String svcName) {
		// Drops everything up to and including the first slash, so "pkg/svc" gives "svc" and
		// "a/b/c" gives "b/c"; a name without a slash is returned whole. Both null and the literal
		// text "null" give null, which callers treat as no calling service.
		String ret = null;
		if (svcName != null && !svcName.equals("null")) {
			int svcLevel = svcName.indexOf("/");
			if (svcLevel == -1) {
				ret = svcName;
			} else {
				ret = svcName.substring(svcLevel + 1);
			}
		}
		return ret;
	}

    /*
     * Convert to Integer
     */
    private static Integer toInteger(java.lang.String timestamp) {
        // Never returns null. A null input and text that is not a decimal int both yield 0; for
        // example, "12" gives 12 and "1.5" gives 0.
        Integer ret = null;
        if (null != timestamp) { 
            try { 
                ret = new Integer(timestamp);
            } catch (NumberFormatException e) { 
                ret = new Integer(0);
            }
        } else { 
            ret = new Integer(0);
        }
        return ret;
    }

    /*
     * Convert to Date
     */
	private static java.util.Date toDate(java.lang.String timestamp) throws java.text.ParseException
    {
		// parse the datetime field
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// The formatter is created per call, so no instance is shared between threads; this
		// matters because SimpleDateFormat is not thread-safe. The pattern has no zone, so the
		// text is read in the JVM's default time zone.
		return sdf.parse(timestamp);
	}

    /*
     * Convert to Long
     */
    private static java.lang.Long toLong (java.lang.String value) throws NumberFormatException {
        // Unlike toInteger, there is no fallback here: null or non-numeric text throws
        // NumberFormatException, and callers pass it on.
        return new Long(value);
    }

    /*
     * Get an array of invocation IData objects
     */
    private static IData[] getInvocations (IData[] p_invocations, MetaServiceTypes p_stypes) throws NumberFormatException  {
        // Maps each invocation one to one and keeps their order. Null or empty input gives null,
        // not an empty array, and a null element gives a null entry.
        IData[] idas = null;
        if (p_invocations != null && p_invocations.length > 0) {
            idas = new IData[p_invocations.length];
            for (int i=0; i<p_invocations.length; i++) { 
                idas[i] = getInvocation(p_invocations[i], p_stypes);
            }
        }
        return idas;
    }

    /*
     * Get a single invocation IData object 
     */
    private static IData getInvocation (IData p_invocation, MetaServiceTypes p_stypes) throws NumberFormatException {
       // Builds a new output document per invocation, translating the profiler's @-prefixed
       // attributes into the target field names. The input invocation is only read.
       IData out = null; 
       if (p_invocation != null) {
            out = IDataFactory.create();
            IDataCursor outCursor = out.getCursor();
            try {
                IDataCursor invCursor = p_invocation.getCursor();
                try { 
                    String service = IDataUtil.getString(invCursor, "@service");
                    if (service != null) {
                        // The first slash splits package from service, so "pkgA/svcB" gives
                        // package "pkgA" and name "svcB". With no slash, the whole text is the
                        // name and the package value is null.
                        int svcLevel = service.indexOf("/");
                        String pkg = null, svc = null;
                        if (svcLevel == -1) {
                            svc = service;
                        } else {
                            pkg = service.substring(0, svcLevel);
                            svc = service.substring(svcLevel + 1);
                        }
                        IDataUtil.put(outCursor, PACKAGE, pkg);
                        IDataUtil.put(outCursor, SVCNAME, svc);
                    }
                    if (null != p_stypes) {
                        // The id text is looked up in the metadata. An id that is not an integer,
                        // or that has no name in the table, leaves ServiceType unset instead of
                        // failing.
                        String stid = IDataUtil.getString(invCursor, "@service-type-id");
                        if (null != stid) {
                            try {
                                String _sType = p_stypes.getTypeName(Integer.parseInt(stid));
                                if (null != _sType) {
                                    IDataUtil.put(outCursor, SERVICETYPE, _sType);
                                }   
                            } catch (NumberFormatException e) { 
                                // do nothing 
                            }
                        }
                    }

                    String callingService = getServiceName(IDataUtil.getString(invCursor, "@calling-service"));
                    if (callingService != null) {
                        IDataUtil.put(outCursor, CALLSITE, callingService);
                    }
                    IDataUtil.put(outCursor, TIMEELAPSED, toLong(IDataUtil.getString(invCursor, "@elapsed-ms")));
                    IDataUtil.put(outCursor, CPUNANOS, toLong(IDataUtil.getString(invCursor, "@cpu-ns")));
                    IDataUtil.put(outCursor, CALLCOUNT, toLong(IDataUtil.getString(invCursor, "@call-count")));
                    IDataUtil.put(outCursor, EXCEPCOUNT, toLong(IDataUtil.getString(invCursor, "@exception-count")));
                    IDataUtil.put(outCursor, MINELAPSED, toLong(IDataUtil.getString(invCursor, "@min-elapsed-ms")));
                    IDataUtil.put(outCursor, MAXELAPSED, toLong(IDataUtil.getString(invCursor, "@max-elapsed-ms")));
                    IDataUtil.put(outCursor, MINCPU, toLong(IDataUtil.getString(invCursor, "@min-cpu-ns")));
                    IDataUtil.put(outCursor, MAXCPU, toLong(IDataUtil.getString(invCursor, "@max-cpu-ns")));

                    String unlicensedXML = IDataUtil.getString(invCursor, "@unlicensed");
                    if (null != unlicensedXML) { 
                        // The Boolean is true only for "true" in any letter case; anything else is
                        // false, and then neither IsUnlicensed nor AggregatedCount is written.
                        // When it is true, @aggregated-count must also be present and numeric.
                        java.lang.Boolean isUnlic = new Boolean(unlicensedXML);
                        if (isUnlic) {
                            IDataUtil.put(outCursor, ISUNLIC, isUnlic);
                            IDataUtil.put(outCursor, AGGCOUNT, toLong(IDataUtil.getString(invCursor, "@aggregated-count")));
                        }
                    }
                    java.lang.String[] a_usernames = IDataUtil.getStringArray(invCursor, "user-names");
                    if (a_usernames != null && a_usernames.length > 0) { 
                        IDataUtil.put(outCursor, USERNAME, a_usernames);
                    }

                    // check for children
                    IData children = IDataUtil.getIData(invCursor, CHILD);
                    // Children sit in a child-invocations document that holds their own invocation
                    // array. Recursion goes as deep as the nesting, and an empty child array gives
                    // a null ChildInvocations value.
                    if (children != null) {
                        // Process children
                        IDataCursor childCursor = children.getCursor();
                        IDataUtil.put(outCursor, "ChildInvocations", getInvocations(IDataUtil.getIDataArray(childCursor, INV), p_stypes));
                        childCursor.destroy();
                    }
                } finally { 
                    invCursor.destroy();
                }
            } finally { 
                outCursor.destroy();
            }
       }
       return out;
    }

    /*
     * Enrich with service type meta data 
     */
    private static void processInvocations (IData[] p_invocations, MetaServiceTypes p_stypes) {
        // Recurse with all children
        if (p_invocations != null && p_invocations.length > 0) {
            // Tags each invocation of the array in place; null or empty input does nothing.
            // Together with processInvocation, this covers the whole tree, tagging each node
            // before its children.
            for (int i=0; i<p_invocations.length; i++) { 
                processInvocation(p_invocations[i], p_stypes);
            }
        }
    } 

    /*
     * Enrich with service type meta data 
     */
    private static void processInvocation (IData p_invocation, MetaServiceTypes p_stypes) {
        // Takes the service part after the first slash, maps it to a type name and maps that name
        // to a numeric id in p_stypes, registering new names along the way. p_stypes must not be
        // null.
        if (p_invocation != null) {
            IDataCursor cursor = p_invocation.getCursor();
            String svc = null;
            String service = IDataUtil.getString(cursor, "@service");
            if (service != null) {
                int svcLevel = service.indexOf("/");
                if (svcLevel == -1) {
                    svc = service;
                } else {
                    svc = service.substring(svcLevel + 1);
                }
            }
            // When @service exists, the id is inserted right after it so the two attributes stay
            // next to each other; otherwise put replaces or appends the value. A service whose
            // type cannot be found still gets an id, the one for the fallback type.
            if (cursor.first("@service"))
                cursor.insertAfter("@service-type-id", String.valueOf(p_stypes.getId(getServiceType(svc))));
            else
                IDataUtil.put(cursor, "@service-type-id", String.valueOf(p_stypes.getId(getServiceType(svc))));
            IData children = IDataUtil.getIData(cursor, "child-invocations");
            if (children != null) {
                // Children use the same p_stypes, so ids stay consistent through the whole tree.
                IDataCursor childCursor = children.getCursor();
                // Recurse with all children
                processInvocations(IDataUtil.getIDataArray(childCursor, "invocation"), p_stypes);
                childCursor.destroy();
            }
            cursor.destroy();
        }
    }

    // --------------------------------------------------------------------------------
    // Merge-specific Overhead
    // --------------------------------------------------------------------------------

    /*
     * Merge the XML headers. 
     */   
    private static void XMLSnapshotMergeHeader(
        IDataCursor p_source, 
        IDataCursor p_merge) throws ParseException { 

        // mark the key as merged and the server name as 'multiple-servers' if they differ
        String key = "@sample-key";
        // Merges the source header in place. The key is always overwritten, and the server name
        // becomes multiple-servers when the two names differ. Each header attribute is expected on
        // both snapshots, since every comparison calls equals on the source value.
        IDataUtil.put(p_source, key, "merged-samples");

        key = "@server-name";

        // Once the source reads multiple-servers, it stays that way on later merges unless the
        // other snapshot carries the same text.
        if (!IDataUtil.getString(p_source, key).equals(IDataUtil.getString(p_merge, key))) {
            // Different
            IDataUtil.put(p_source, key, "multiple-servers");
        }
        
        // getString start/end times from source and merge
        key = "@sample-begin-time";
        String _source = IDataUtil.getString(p_source, key);
        String _merge = IDataUtil.getString(p_merge, key);
        if (!_source.equals(_merge)) {
            // The source is replaced when the merge snapshot began earlier: a source at 10:00 and
            // a merge at 09:30 give 09:30. Identical strings are never parsed.
            long source_tick = toDate(_source).getTime();
            long merge_tick = toDate(_merge).getTime();

            if (merge_tick < source_tick) {
                IDataUtil.put(p_source, key, _merge);
            }
        }

        key = "@sample-end-time";
        _source = IDataUtil.getString(p_source, key);
        _merge = IDataUtil.getString(p_merge, key);
        if (!_source.equals(_merge)) {
            long source_tick = toDate(_source).getTime();
            // The source end time is replaced when the merge snapshot ended later, so the merged
            // window covers both samples.
            long merge_tick = toDate(_merge).getTime();
            if (merge_tick > source_tick) {
                IDataUtil.put(p_source, key, _merge);
            }
        }

        key = "@sample-max-thread-count";
        java.lang.String _sourceInt = IDataUtil.getString(p_source, key); 
        java.lang.String _mergeInt = IDataUtil.getString(p_merge, key);

        // Counts are compared as ints through toInteger, so a non-numeric count counts as 0.
        // Source "8" with merge "12" keeps "12", and source "8" with merge "x" keeps "8". The
        // winning value is stored as its original text.
        if (!_sourceInt.equals(_mergeInt)) {
            int source_tick = toInteger(_sourceInt).intValue();
            int merge_tick = toInteger(_mergeInt).intValue();
            if (merge_tick > source_tick) { 
                IDataUtil.put(p_source, key, _mergeInt);
            }
        }

        // The millisecond forms follow the same rule as the formatted times, earliest begin and
        // latest end, but are compared through toLong, so a non-numeric value throws
        // NumberFormatException.
        key = "@sample-begin-time-ms";
        _source = IDataUtil.getString(p_source, key);
        _merge = IDataUtil.getString(p_merge, key);
        if (!_source.equals(_merge)) {
            long source_tick = toLong(_source)
                .longValue();
            long merge_tick = toLong(_merge)
                .longValue();

            if (merge_tick < source_tick) {
                IDataUtil.put(p_source, key, _merge);
            }
        }

        key = "@sample-end-time-ms";
        _source = IDataUtil.getString(p_source, key);
        _merge = IDataUtil.getString(p_merge, key);
        if (!_source.equals(_merge)) {
            long source_tick = toLong(_source)
                .longValue();
            long merge_tick = toLong(_merge)
                .longValue();
            if (merge_tick > source_tick) {
                IDataUtil.put(p_source, key, _merge);
            }
        }
    }
    
    /*
     * Merge metadata about different service types. Enables report accuracy between services. 
     */
    private static Map XMLSnapshotMergeMetadata (
        IDataCursor p_source, 
        IDataCursor p_merge) {
        // process the service types, building a map of remapped service type ids
        Map ret = new HashMap();

        // Loads both metadata tables. A snapshot without metadata gives an empty table: an empty
        // merge table yields an empty map, and an empty source table receives every merge type as
        // new.
        String key = "metadata";
        MetaServiceTypes srcMst = _instance.new MetaServiceTypes(
            IDataUtil.getIData(
                p_source, 
                key
            )
        );
        MetaServiceTypes mergeMst = _instance.new MetaServiceTypes(
            IDataUtil.getIData(
                p_merge, 
                key
            )
        );

        // walk the service type names of the merge metadata; unknown ones are added to the source
        String[] sts = mergeMst.getTypeNames();
        // For each merge type name, getId on the source either returns the existing id or appends
        // the name with the next id, so afterwards the source table holds the union. Example:
        // merge has adapter=1 and flow=2, source has flow=1; adapter gets source id 2, giving the
        // map 1->2 and 2->1.
        for (int i=0; i<sts.length; i++) {
            // only remap service type ids that differ
            int m = mergeMst.getId(sts[i]);
            int s = srcMst.getId(sts[i]);
            // Equal ids need no entry. An empty map therefore means the numberings already agree,
            // and the remap helpers skip all their work.
            if (m != s) 
                ret.put(Integer.toString(m), Integer.toString(s));
        }
        
        // store the merged metadata in the source
        IDataUtil.put(p_source, key, srcMst.getAsIData());
        
        // Map keys and values are id strings, matching the text stored in @service-type-id.
        return ret;
    }
    
    /*
     * Merge invocations
     */
    private static void XMLSnapshotMergeInvocations (
        IDataCursor p_source, 
        IDataCursor p_merge, 
        Map p_stypemap) {     
        // The outcome depends on which side has invocations. With no source invocations, the merge
        // ones are taken after remapping; with no merge ones, the source stays; with both, a keyed
        // merge runs. The result always replaces the source's invocation array, and is an empty
        // array when neither side had any.
        String key = "invocation";

        // Get invocations from source
        IData[] sourceInvocations = IDataUtil.getIDataArray(p_source, key);

        IData[] mergeInvocations =IDataUtil.getIDataArray(p_merge, key);

        IData[] latestInvocations = null;
        if (null != sourceInvocations || null != mergeInvocations) { 
            if (null == sourceInvocations || sourceInvocations.length == 0) { 
                latestInvocations = getWithRemappedServiceTypeID(mergeInvocations, p_stypemap);
            } else if (null == mergeInvocations || mergeInvocations.length == 0) { 
                latestInvocations = sourceInvocations;
            } else {
                latestInvocations = XMLSnapshotMergeInvocations(
                    sourceInvocations, 
                    mergeInvocations, 
                    p_stypemap
                );
            }
        }
        if (null == latestInvocations) {
            latestInvocations = new IData[0];
        }
        IDataUtil.put(p_source, key, latestInvocations);
    }

    /*
     * Merge two arrays of invocations (children are merged at this level)
     */
    private static IData[] XMLSnapshotMergeInvocations (
        IData[] p_invocations, 
        IData[] p_merge, 
        Map p_stypemap) {

        // Source-only entries are added first, then each merge entry, either merged into its
        // matching source entry or copied with remapped type ids. Within each group the order
        // follows HashMap iteration, not input order.
        Vector vResult = new Vector(p_invocations.length + p_merge.length);
        // put all the invocations of the p_source in a map for lookups
        HashMap hmSourceInvocations = getIndexedInvocations(p_invocations);
        // Within one array, a repeated key keeps only the last invocation with that key, so
        // earlier duplicates do not reach the result.
        HashMap hmMergeInvocations = getIndexedInvocations(p_merge);

        // walk though the source element; process all unique entries first
        Iterator it = hmSourceInvocations.keySet().iterator();
        String key;
        while (it.hasNext()) { 
            key = (String)it.next();
            if (!hmMergeInvocations.containsKey(key)) { 
                vResult.add(hmSourceInvocations.get(key));
            }
        }
        // walk through the merge element; process common service entries
        it = hmMergeInvocations.keySet().iterator();
        while (it.hasNext()) { 
            key = (String)it.next();
            // if we have a matching entry we need to aggregate the two invocations
            if (hmSourceInvocations.containsKey(key)) {
                // The merged entry is the source invocation itself, updated in place, and it keeps
                // the source's own type id.
                vResult.add(XMLSnapshotMergeInvocation((IData)hmSourceInvocations.get(key), (IData)hmMergeInvocations.get(key), p_stypemap));
            } else {
                // false marks a single invocation rather than a child-invocations document.
                vResult.add(getWithRemappedServiceTypeID((IData)hmMergeInvocations.get(key), p_stypemap, false));
            }
        }

        return (IData[])vResult.toArray(new IData[0]);
    }

    /*
     * Merge a single invocation into the matching source invocation
     */
    private static IData XMLSnapshotMergeInvocation (
        IData p_source, 
        IData p_merge, 
        Map p_stypemap) throws NumberFormatException {
        // Aggregates the merge invocation into the source invocation in place and returns the
        // source. The merge document is changed only when its children are adopted and their ids
        // are remapped.
        IDataCursor p_sourceCursor = p_source.getCursor();
        IDataCursor p_mergeCursor = p_merge.getCursor();
        try {
            
            // sum some counters
            String key = "@elapsed-ms";
            // These attributes are summed, with a missing value counted as 0. Any value that is
            // present must parse as a long, and that includes @aggregated-count. The @unlicensed
            // flag is not summed; the source keeps its own. Sums are stored as decimal strings,
            // e.g. 120 + 30 gives "150".
            String[] keys = {key, "@cpu-ns", "@call-count", "@exception-count", "@aggregated-count"};
            for (int i=0; i<keys.length; i++) {
                java.lang.String ssource = IDataUtil.getString(p_sourceCursor, keys[i]);
                java.lang.String smerge = IDataUtil.getString(p_mergeCursor, keys[i]);

                long lsource = 0;
                long lmerge = 0;
                
                if (null != ssource) { 
                    lsource = toLong(ssource)
                        .longValue();
                }
                
                if (null != smerge) {
                    lmerge = toLong(smerge)
                        .longValue();
                }

                IDataUtil.put(p_sourceCursor, keys[i], Long.toString(lsource + lmerge));
            }

            // get min values
            keys = new String[]{"@min-elapsed-ms", "@min-cpu-ns"};
            // A missing minimum counts as 0, so a new value replaces it only if it is below 0.
            // Source absent with merge "5" leaves the attribute absent; source "12" with merge "7"
            // stores "7".
            for (int i=0; i<keys.length; i++) {
                java.lang.String ssource = IDataUtil.getString(p_sourceCursor, keys[i]);
                java.lang.String smerge = IDataUtil.getString(p_mergeCursor, keys[i]);
                
                long lsource = 0;
                long lmerge = 0;
                
                if (null != ssource) { 
                    lsource = toLong(ssource)
                        .longValue();
                }
                
                if (null != smerge) {
                    lmerge = toLong(smerge)
                        .longValue();
                }
                if (lmerge < lsource) {
                    IDataUtil.put(p_sourceCursor, keys[i], Long.toString(lmerge));
                }
            }

            // get max values
            keys = new String[]{"@max-elapsed-ms", "@max-cpu-ns"};
            // The larger value wins, and a missing maximum counts as 0. Source absent with merge
            // "40" stores "40"; source "40" with merge "25" keeps "40".
            for (int i=0; i<keys.length; i++) {
                java.lang.String ssource = IDataUtil.getString(p_sourceCursor, keys[i]);
                java.lang.String smerge = IDataUtil.getString(p_mergeCursor, keys[i]);
                
                long lsource = 0;
                long lmerge = 0;
                
                if (null != ssource) { 
                    lsource = toLong(ssource)
                        .longValue();
                }
                
                if (null != smerge) {
                    lmerge = toLong(smerge)
                        .longValue();
                }
                
                if (lmerge > lsource) {
                    IDataUtil.put(p_sourceCursor, keys[i], Long.toString(lmerge));
                }
            }

            // Add user names (if present)
            key = "user-names";
            java.lang.String[] sstrsource = IDataUtil.getStringArray(p_sourceCursor, key);
            java.lang.String[] sstrmerge = IDataUtil.getStringArray(p_mergeCursor, key);

            // User names become a set union: duplicates are removed and the order is the
            // HashSet's, not that of either input. If only the merge has names, they are taken as
            // they are; if only the source has them, nothing changes.
            if (null != sstrsource || null != sstrmerge) {
                if (null == sstrsource) {
                    IDataUtil.put(p_sourceCursor, key, sstrmerge);
                } else if (null != sstrmerge){
                    HashSet hs = new HashSet(sstrsource.length + sstrmerge.length);
                    for (int i=0; i<sstrsource.length; i++) { 
                        hs.add(sstrsource[i]);
                    }
                    for (int i=0; i<sstrmerge.length; i++) { 
                        hs.add(sstrmerge[i]);
                    }
                    if (hs.size() > 0)
                        IDataUtil.put(p_sourceCursor, key, (java.lang.String[])hs.toArray(new String[0]));
                }
            }

        	// Recurse with all children
            
            key = "child-invocations";
            IData sourceChildren = IDataUtil.getIData(p_sourceCursor, key);
            IData mergeChildren = IDataUtil.getIData(p_mergeCursor, key);
            
            // Children follow the top-level rules. When only the merge has them, they are adopted
            // with remapped ids. When both have them, they are merged recursively through the
            // cursor form. When only the source has them, they are left alone.
            if (null != sourceChildren || null != mergeChildren) {
                if (null == sourceChildren) {
                    // true tells the helper that the value is a child-invocations document whose
                    // invocation array is walked.
                    IDataUtil.put(p_sourceCursor, key, getWithRemappedServiceTypeID(mergeChildren, p_stypemap, true));
                } else if (null != mergeChildren) {
                    IDataCursor _scursor = sourceChildren.getCursor();
                    IDataCursor _mcursor = mergeChildren.getCursor();
                    try {
                        XMLSnapshotMergeInvocations(_scursor, _mcursor, p_stypemap);
                    } finally {
                        _scursor.destroy();
                        _mcursor.destroy();
                    }
                }
            }
           
        } finally {
            p_sourceCursor.destroy();
            p_mergeCursor.destroy();
        }
        // Returning p_source lets the array merge add the updated source object directly to its
        // result.
        return p_source;
    }

    /**
     * Create an index key for every invocation
     */
    private static HashMap getIndexedInvocations (IData[] p_invocations) { 
        // walk through the p_source element and add each invocation to the list of p_invocations
        HashMap hm = new HashMap();
        // The key is the service alone when there is no calling service, and
        // callingService@service otherwise; for example, "a/x" calling "b/y" gives "a/x@b/y". One
        // service called from two places therefore stays as two entries. Every element must be
        // non-null.
        IData ida = null;
        java.lang.String service = null, callingService = null;

        for (int i=0; i<p_invocations.length; i++) {
            ida = p_invocations[i];
            IDataCursor idc = ida.getCursor();
            callingService = IDataUtil.getString(idc, "@calling-service");
            service = IDataUtil.getString(idc, "@service");
            idc.destroy();
            String indexKey = null;
            if (null == callingService) { 
                indexKey = service;
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append(callingService)
                .append("@")
                .append(service);
                indexKey = sb.toString();
            }
            hm.put(indexKey, ida);
        }
        return hm;
    }

    /**
     * Remap the service type ids of a collection of invocations
     */
    private static IData[] getWithRemappedServiceTypeID (IData[] p_invs, Map p_stypemap) { 
        // don't process if there is nothing to remap, or no invocations
        if (p_stypemap.size() > 0 && null != p_invs) {
            // Remaps each invocation in place and returns the same array. With an empty map or a
            // null array, the input comes back untouched.
            for (int i=0; i<p_invs.length; i++) { 
                getWithRemappedServiceTypeID(p_invs[i], p_stypemap, false);
            }
        }
        return p_invs;
    }

    /**
     * Dispatches on bChildlist. True means p_inv is a child-invocations document whose invocation
     * array is walked; false means p_inv is one invocation whose id and children are rewritten.
     * The document is changed in place and returned.
     */
    private static IData getWithRemappedServiceTypeID (IData p_inv, Map p_stypemap, boolean bChildlist) {
        if (p_stypemap.size() > 0) {
            IDataCursor c = p_inv.getCursor();
            if (bChildlist) { 
                getWithRemappedServiceTypeID(IDataUtil.getIDataArray(c, "invocation"), p_stypemap);
            } else {
                getWithRemappedServiceTypeID(c, p_stypemap);
            }
            c.destroy();
        }
        return p_inv;
    }
   
   /**
    * Rewrites the id only when the map has an entry for it; ids without an entry are kept. Each id
    * is looked up once from its original value, so a swap such as 1->2 with 2->1 is applied
    * without chaining.
    */
   private static void getWithRemappedServiceTypeID (IDataCursor c, Map p_stypemap) {
       // don't process if there is nothing to remap 
       if (p_stypemap.size() > 0) {
           String a = "@service-type-id";
           java.lang.String s = IDataUtil.getString(c, a);
           if (null != s) { 
               String n = (String)p_stypemap.get(s);
               if (null != n) { 
                   IDataUtil.put(c, a, n);
               }   
           }
           // process children
           if (c.first("child-invocations")) {
               // Passing the child-invocations document with true reaches every descendant of this
               // invocation.
               getWithRemappedServiceTypeID((IData)c.getValue(), p_stypemap, true);
           }
       }
   }

   // -----------------------------------------------------------------------------
   // Document-specific internal classes
   // -----------------------------------------------------------------------------
   
   private class MetaServiceTypes {  

       public static final String ELEM_SERVICE_TYPE = "service-type", 
           ATTR_TYPE_ID = "@type-id", 
           ATTR_NAME = "@name";
       
       /**
        * The two tables are kept in step by set(name, id): one maps a type name to its id text,
        * and the other maps id text back to the name.
        */
       private StringOfItems mServiceTypes = new StringOfItems();
       private StringOfItems mById = new StringOfItems();
       
       /**
        * Creates an empty table that getId fills as names are met, as enrichment does.
        */
       public MetaServiceTypes () {}
       
       public MetaServiceTypes (IData[]p_data) {
            set(p_data);
        }
       
        public MetaServiceTypes (IData p_data) {
            set(p_data);
        }
       
       /**
        * Reads the service-type array of a metadata document. A null document leaves the table
        * empty.
        */
       private void set (IData p_data) {
           if (null != p_data) {
               IDataCursor c = p_data.getCursor();
               set(IDataUtil.getIDataArray(c, ELEM_SERVICE_TYPE));   
               c.destroy();
           }
       }
       
       private void set (IData[] p_data) {
           if (null != p_data && p_data.length > 0) {
               for (int i=0; i<p_data.length; i++) { 
                   IDataCursor c = p_data[i].getCursor();
                   java.lang.String name = null; 
                   if (c.first(ATTR_NAME)) {
                       name = (java.lang.String)c.getValue();
                       
                       java.lang.String typeid = null;
                       if (c.first(ATTR_TYPE_ID)) { 
                           typeid = (java.lang.String)c.getValue();
                           if (null != typeid && null != name) {
                               try { 
                                   Integer.parseInt(typeid);
                                   set(name, typeid);
                               } catch (NumberFormatException e) { 
                                   // do nothing; we won't add this metadata
                               }
                           }
                       }
                   }
                   c.destroy();
               }
           }
       }

       /**
        * Both directions are written together, so getTypeName and getId agree for each loaded
        * entry.
        */
       private void set (String p_name, String p_typeid) {
           mServiceTypes.set(p_name, p_typeid);
           mById.set(p_typeid, p_name);
       }

       public int size () { 
           return mServiceTypes.count();
       }

       /**
        * The id is turned into text before lookup, so id 3 matches only the stored text "3".
        * getInvocation treats a null result as no type name.
        */
       public String getTypeName (int p_typeid) {
           return mById.valueOf(p_typeid + "");
       }

       /**
        * Looks a name up and registers it if it is unknown, giving it the id count()+1; for
        * example, with three types stored, an unknown name gets 4. This side effect is how
        * enrichment and the metadata merge grow the table. -1 is returned only when a stored id
        * does not parse.
        */
       public int getId (String p_typeName) {  
          
           String v = mServiceTypes.valueOf(p_typeName);
           int typeid = -1;
           if (null != v) {
               try { 
                   typeid = Integer.parseInt(v);
               } catch (NumberFormatException e) { 
                   // do nothing here - typeid = -1 to be returned
               }
           } else { 
               // unknown type names get the next free id
               typeid = mServiceTypes.count()+1;
               set(p_typeName, typeid + "");
           }
           return typeid;
       }

       /**
        * Wraps the table as a metadata document. An empty table gives an empty document with no
        * service-type key.
        */
       public IData getAsIData () {
          IData typesDocument = IDataFactory.create();
          IData[] idas = getAsIDataArray();
          if (null != idas && idas.length > 0) { 
              IDataCursor c = typesDocument.getCursor();
              IDataUtil.put(c, ELEM_SERVICE_TYPE, idas);
              c.destroy();
          }
          return typesDocument;
       }

       /**
        * Builds one service-type entry per stored name, reading the name and the id text at the
        * same index i.
        */
       public IData[] getAsIDataArray () {   
           int iCount = mServiceTypes.count();
           IData idas[] = new IData[iCount];
           
           for (int i=0; i<idas.length; i++) { 
               idas[i] = IDataFactory.create();
               IDataCursor c = idas[i].getCursor();
               IDataUtil.put(c, ATTR_NAME, mServiceTypes.keyOf(i));
               IDataUtil.put(c, ATTR_TYPE_ID, mServiceTypes.valueOf(i));
               c.destroy();
           }
           return idas;
       }

       /**
        * The array is filled at call time, so names added to the table afterwards do not appear in
        * it.
        */
       public String[] getTypeNames () {
           String[] strs = new String[mServiceTypes.count()];
           for (int i=0; i<strs.length; i++) { 
               strs[i] = mServiceTypes.keyOf(i);
           }
           return strs;
       }
   }

   /**
    * Falls back to the class name when there is no message, so a NullPointerException without text
    * is reported as java.lang.NullPointerException instead of null.
    */
   private static String getExceptionMessage (Throwable e) { 
       String errorMsg = e.getMessage();
       if (null == errorMsg) { 
           errorMsg = e.getClass().getName();
       }
       return errorMsg;
   } 
}

/*
 * Turns profiler data held in Integration Server pipelines into documents ready for display.
 * formatServicesUsage flattens one package's used and unused service name lists into per-service
 * records, and adds comments viewer links when ServiceCommentsViewer allows them.
 * getServicesWithUsage reads the server's service statistics and keeps uncached services, plus
 * cached ones with a positive call total. It looks up each kept service's package through another
 * service and emits PackageName, ServiceName and LastRan records. setAsReport copies a sample
 * document into string form, formatting dates with a caller-supplied mask and rounding percentages
 * through trimFloat.
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Name;
import com.wm.util.Values;
import com.oblano.wm.is.profiler.ui.ServiceCommentsViewer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Holds only static service methods and helpers; the instance members carry no state.
 */
public final class packageCoverage {
  static final packageCoverage _instance = new packageCoverage();

  static packageCoverage _newInstance() {
    return new packageCoverage();
  }

  static packageCoverage _cast(Object o) {
    return (packageCoverage)o;
  }

  public static final void formatServicesUsage(IData pipeline)
    throws ServiceException
  {
    // --- <<IS-START(formatServicesUsage)>> ---
    IDataCursor pipelineCursor = pipeline.getCursor();
    IData packageCoverage = IDataUtil.getIData( pipelineCursor, "PackageCoverage" );
    String usageType = IDataUtil.getString( pipelineCursor, "usageType" );
    // The flag may be absent from the pipeline; null is treated as false below.
    Boolean isLoadFromXMLFile = (Boolean)IDataUtil.get( pipelineCursor, "isLoadFromXMLFile" );
    
    if( packageCoverage != null ) {
      IDataCursor packageCoverageCursor = packageCoverage.getCursor();
      Vector serviceUsage = new Vector();
      
      if( null == isLoadFromXMLFile )
        isLoadFromXMLFile = Boolean.FALSE;

      // Viewer links are offered only for live data, meaning ServiceCommentsViewer allows it and
      // the coverage was not loaded from an XML file.
      boolean isServiceCommentsViewerAvailable =
        (ServiceCommentsViewer.isAllowed() && false == isLoadFromXMLFile.booleanValue());
      
      //
      // if the viewer is available, insert $hasCommentsViewer into the pipeline
      //
      if( isServiceCommentsViewerAvailable )
        IDataUtil.put( pipelineCursor, "hasCommentsViewer", "true");

      boolean[] arr;
      // arr lists which service lists to walk, in order. "any" walks used then unused, so used
      // services come first in the output. "used" walks only the used list. Any other value, for
      // example "unused" or "foo", gives {false} and walks only the unused list.
      if( usageType.equals( "any" ) ) {
        arr = new boolean[] { true, false };
      } else if( usageType.equals( "used" ) ) {
          arr = new boolean[] { true };
      } else {
          arr = new boolean[] { false };
      }
      
      for( int i = 0; i < arr.length; i++ ) {
        String[] services;
        if( arr[i] ) {
          services = IDataUtil.getStringArray( packageCoverageCursor, "UsedServicesList" );
        } else {
          services = IDataUtil.getStringArray( packageCoverageCursor, "UnusedServicesList" );
        }
        
        // Each name becomes one record, with hasBeenUsed taken from the list it came from.
        for( int j = 0; j < services.length; j++ ) {
          IData tmpServiceUsage = IDataFactory.create();
          IDataCursor tmpServiceUsageCursor = tmpServiceUsage.getCursor();
          
          tmpServiceUsageCursor.insertAfter( "serviceName", services[j] );
          tmpServiceUsageCursor.insertAfter( "hasBeenUsed", new Boolean( arr[i] ) );

          //
          // insert the url to call in order to retrieve users' comments for each service 
          //
          if( isServiceCommentsViewerAvailable ) {
            tmpServiceUsageCursor.insertAfter( "CommentsViewerURL", ServiceCommentsViewer.getURL( services[j] ) );
          }
          
          // Destroying the cursor releases only the cursor; the entries already inserted stay in
          // tmpServiceUsage.
          tmpServiceUsageCursor.destroy();
          
          serviceUsage.add( tmpServiceUsage );
        }
      }
      
      // Empty lists give a zero-length array rather than a missing key.
      IData[] serviceUsageArray = (IData[]) serviceUsage.toArray( new IData[0] );
      packageCoverageCursor.destroy();
      
      // ServicesUsage, like hasCommentsViewer, is written only when PackageCoverage is present.
      pipelineCursor.insertAfter( "ServicesUsage", serviceUsageArray );
    }
    
    pipelineCursor.destroy();
    // --- <<IS-END>> ---

                
  }



  public static final void getServicesWithUsage(IData pipeline)
    throws ServiceException
  {
    // --- <<IS-START(getServicesWithUsage)>> ---
    IDataCursor idcPipeline = pipeline.getCursor();
    
    try {
      Vector vServiceWithStats = new Vector();
      
      // The returned object is cast to Values; its SvcStats entry holds one Values per service
      // known to the statistics.
      Object oSvcStatValues = Statistics.getSvcStatValues( false );
      Values vStats = (Values) oSvcStatValues;
      Values[] vsSvcStats = (Values[]) vStats.get( "SvcStats" );
      
      for( int i = 0; i < vsSvcStats.length; i++ ) {
        IDataCursor idcCurrentService = vsSvcStats[i].getCursor();
        
        // String.valueOf turns a missing ifc or svc Name into "null" instead of failing.
        String ifc_name = String.valueOf( (Name)IDataUtil.get( idcCurrentService, "ifc" ) );
        String svc_name = String.valueOf( (Name)IDataUtil.get( idcCurrentService, "svc" ) );
        
        // For example, ifc "a.b" and svc "c" give "a.b:c", the form the package lookup below
        // receives.
        String qualifiedSvcName = ifc_name + ":" + svc_name;
        
        // isCached is read as an Object, so both Boolean and String values work through the
        // toString-based check.
        boolean cached = isDataValueTrue( IDataUtil.get( idcCurrentService, "isCached" ) );
        int timesCalled = 0;
        
        // A cached service is only included in "ServicesWithStats" if its total number
        // of calls is greater than 0
        boolean bIncludeService = true;
        
        // Uncached services always pass. A cached one passes only if sAccessTotal parses to more
        // than zero: "5" is kept, while "0" or "abc" is dropped.
        if( cached ) {
          try {
            timesCalled = Integer.parseInt( IDataUtil.getString( idcCurrentService, "sAccessTotal" ) );
            bIncludeService = (timesCalled > 0);
          } catch( NumberFormatException nfe ) {
            // no valid total number of accesses, leave the service out
            bIncludeService = false;
          }
        }
        
        if( bIncludeService ) {
          // get the package name only for the service that would appear in the output
          String packageName = null;

          // The lookup gets its own small pipeline holding just "service", so the caller's
          // pipeline is not passed to it.
          IData pipeline2 = IDataFactory.create();
          IDataCursor idcPipeline2 = pipeline2.getCursor();
          idcPipeline2.insertAfter( "service", qualifiedSvcName );
          idcPipeline2.destroy();

          // The call runs synchronously; anything it throws reaches the outer catch and fails the
          // whole service.
          IData output = Service.doInvoke( NSName.create( "wia.util.service:getPackageName" ), pipeline2 );

          if( output != null )  {
            IDataCursor idcOutput = output.getCursor();
            packageName = IDataUtil.getString( idcOutput, "package" );
            idcOutput.destroy();
          }

          //
          // if $packageName is null, then omit the service
          //
          
          if( null != packageName ) {
            //
            // LastRan stays null when no valid date is found
            //
            Date lastRan = null;
            
            //
            // get the date when this service was executed for the last time
            //
            try {
              String sAccessLast = IDataUtil.getString( idcCurrentService, "sAccessLast" );
              // The pattern must match how the statistics write sAccessLast. A missing value makes
              // parse throw, which the catch absorbs, leaving lastRan null.
              SimpleDateFormat simpleDateFormatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss z" );
              lastRan = simpleDateFormatter.parse( sAccessLast );
            } catch( Throwable t ) {
              // missing or unparsable date, ignore it
            }
            
            //
            // create a document that contains the basic information needed
            //
            IData tmpDoc = IDataFactory.create();
            IDataCursor idcTmpDoc = tmpDoc.getCursor();
            
            //
            // PackageName
            //
            idcTmpDoc.insertAfter( "PackageName", packageName );
            
            //
            // ServiceName
            //
            idcTmpDoc.insertAfter( "ServiceName", qualifiedSvcName );
            
            //
            // set LastRan
            //
            idcTmpDoc.insertAfter( "LastRan", lastRan );
            
            // The record keeps its three entries, and LastRan may hold null.
            idcTmpDoc.destroy();
            
            vServiceWithStats.add( tmpDoc );
          }
        }
        
        // The statistics cursor is released for every entry, including services that were filtered
        // out.
        idcCurrentService.destroy();
      }
      
      // put replaces any ServicesWithStats already in the pipeline instead of adding a second key.
      IDataUtil.put( idcPipeline, "ServicesWithStats", (IData[]) vServiceWithStats.toArray( new IData[0] ) );
    } catch( Throwable t ) {
      // Any failure, including a failed cast of the statistics, is rethrown with its message, or
      // with its class name when it has none.
      throw new ServiceException( getErrorMessage( t ) );
    } finally {
      idcPipeline.destroy();
    }
    // --- <<IS-END>> ---

                
  }



  public static final void setAsReport(IData pipeline)
    throws ServiceException
  {
    // --- <<IS-START(setAsReport)>> ---
    IDataCursor      idcPipeline  = null;
    IData      sampleDocument  = null;
    IData      reportDocument = null;
    
    idcPipeline = pipeline.getCursor();
    sampleDocument = IDataUtil.getIData( idcPipeline, "source" );
    // The same mask formats both begin and end times, and it is applied only when a source
    // document exists.
    String dateFormatMask = IDataUtil.getString( idcPipeline, "dateFormatMask" );
    
    // The report is created before the try, so targetView can be written in the finally block even
    // when source is missing, leaving the report empty.
    reportDocument = IDataFactory.create();
    
    try {
      if( null != sampleDocument ) {
        SimpleDateFormat     sdfConversion;
        sdfConversion = new SimpleDateFormat( dateFormatMask );
        
        IDataCursor idcReport       = reportDocument.getCursor();
        
        IDataCursor      idcSample      = sampleDocument.getCursor();
        
        String           SampleKey      = null;
        String           ServerName     = null;
        java.util.Date  date_SampleBeginTime = null;
        java.util.Date  date_SampleEndTime   = null;
        String           SampleBeginTime = null;
        String           SampleEndTime   = null;
        Integer         integer_MaxThreadCount = null;
        String          maxThreadCount         = null;
        
        // Each optional field is copied only when present; first() positions the cursor so
        // getValue reads that key.
        if( idcSample.first( "SampleKey" ) ) {
          SampleKey = (String)idcSample.getValue();
          IDataUtil.put( idcReport, "SampleKey", SampleKey );
          
        }
        if( idcSample.first( "ServerName" ) ) {
          ServerName = (String)idcSample.getValue();
          IDataUtil.put( idcReport, "ServerName", ServerName );
          
        }
        if( idcSample.first( "SampleBeginTime" ) ) {
          date_SampleBeginTime  = (java.util.Date)idcSample.getValue();
          SampleBeginTime  = sdfConversion.format( date_SampleBeginTime );
          
          IDataUtil.put( idcReport, "SampleBeginTime", SampleBeginTime );
          
        }
        if( idcSample.first( "SampleEndTime" ) ) {
          date_SampleEndTime    = (java.util.Date) idcSample.getValue();
          SampleEndTime    = sdfConversion.format( date_SampleEndTime );
          
          IDataUtil.put( idcReport, "SampleEndTime", SampleEndTime );
          
        }
        // A missing thread count is reported as the string "0" rather than omitted.
        if( idcSample.first( "MaxThreadCount" ) ) {
          integer_MaxThreadCount = (Integer) idcSample.getValue();
          maxThreadCount = integer_MaxThreadCount.toString();
          IDataUtil.put( idcReport, "MaxThreadCount", maxThreadCount );
          
        } else {
          IDataUtil.put( idcReport, "MaxThreadCount", "0" );
        }
        
        /* From this point, information from PackageCoverage will be extracted. */
        IData[] iPackageCoverageArray = IDataUtil.getIDataArray( idcSample, "PackagesCoverage" );
        
        // Without PackagesCoverage, the report simply has no PackagesCoverage key.
        if( null != iPackageCoverageArray ) {
          IData[] reportPackages       = new IData[iPackageCoverageArray.length];
          
          for( int i = 0; i < iPackageCoverageArray.length; i++ ) {
            
            IData     packageDocument               = iPackageCoverageArray[i];
            IDataCursor idcPackage                    = packageDocument.getCursor();
            String      PackageName                   = IDataUtil.getString( idcPackage, "Name" );
            Boolean     HasServices                   = (Boolean) IDataUtil.get( idcPackage, "HasServices" );
            Integer     ServiceCount                  = (Integer)IDataUtil.get( idcPackage, "ServiceCount" );
            String[]    UsedServicesArray             = IDataUtil.getStringArray( idcPackage, "UsedServicesList" );
            String[]    UnusedServicesArray           = IDataUtil.getStringArray( idcPackage, "UnusedServicesList" );
            Float       UsedPercentage                = (Float)IDataUtil.get( idcPackage, "UsedPercentage" );
            Float       UnusedPercentage              = (Float)IDataUtil.get( idcPackage, "UnusedPercentage" );
            
            // All values are read before the cursor is released; the report entry is built from
            // the local copies.
            idcPackage.destroy();
            
            IData reportPackage = IDataFactory.create();
            IDataCursor idcReportPackage                    = reportPackage.getCursor();
            
            IDataUtil.put( idcReportPackage, "Name", PackageName );
            // HasServices and ServiceCount are stored as strings, matching the other report
            // fields.
            IDataUtil.put( idcReportPackage, "HasServices", HasServices.toString() );
            IDataUtil.put( idcReportPackage, "ServiceCount", ServiceCount.toString() );
            IDataUtil.put( idcReportPackage, "UsedServicesList", UsedServicesArray );
            IDataUtil.put( idcReportPackage, "UnusedServicesList", UnusedServicesArray );
            IDataUtil.put( idcReportPackage, "UsedPercentage", trimFloat( UsedPercentage ) ); 
            IDataUtil.put( idcReportPackage, "UnusedPercentage", trimFloat( UnusedPercentage ) ); 
            idcReportPackage.destroy();
            reportPackages[i] = reportPackage;
          }
          IDataUtil.put( idcReport, "PackagesCoverage", reportPackages);
          
        }
        idcSample.destroy();
        idcReport.destroy();
      }
      
    } catch( Throwable th ) {
      String message = getErrorMessage( th );
      
      throw new ServiceException( message );
    } finally {
      // Runs even after an exception, so targetView then holds whatever fields were written before
      // the failure.
      IDataUtil.put( idcPipeline, "targetView", reportDocument );
      idcPipeline.destroy();
    }
      
    // --- <<IS-END>> ---

                
  }

  // --- <<IS-START-SHARED>> ---
  private static String trimFloat(Float f) {
	    // Rounds to one decimal by scaling by ten. For example, 33.333 becomes 333.33, rounds to
	    // 333, and comes back as 33.3. Likewise 50.0 becomes 500, then 50.0, and is returned as
	    // "50".
	    float f1 = f.floatValue();
	    f1 = Math.round(f1 * 10.0F);
	    f1 /= 10.0F;  
	    
	    String ret = new Float(f1).toString();
	    // in case of values like 10.0, 99.0 etc. remove the unwanted decimal point
	    if (ret.endsWith(".0"))
	    	ret = ret.substring(0, ret.length() - 2);
	    return ret;
	}
	
	/**
	 * Guarantees a non-null message for ServiceException; for example, a NullPointerException with
	 * no message yields "java.lang.NullPointerException".
	 */
	private static String getErrorMessage( Throwable th ) {
		String message = th.getMessage();
		
		if( null == message ) {
			message = th.getClass().getName();
		}
		
		return message;
	}
	
	/**
	 * A null value is passed on as a String-typed null so the String overload handles it and
	 * returns false. Any other object is judged by its toString text.
	 */
	public static boolean isDataValueTrue(Object value) {
		if (null == value)
			return isDataValueTrue((String) null);
		else
			return isDataValueTrue(value.toString());
	}

	/**
	 * Matching ignores case, so "TRUE", "Yes" and "Y" give true, while "no", "" and null give
	 * false.
	 */
	public static boolean isDataValueTrue(String s) {
		
		String[] values = new String[] { "on", "true", "yes", "1", "y" };

		if (null == s)
			return false;
		else if (s.equals("1"))
			return true;
		else {
			String sLower = s.toLowerCase();
			for (int i = 0; i < values.length; i++) {
				if (sLower.equals(values[i])) {
					return true;
				}
			}
		}

		return false;
	}
  // --- <<IS-END-SHARED>> ---
}

/*
 * Builds a list of entry records by calling each service named in serviceNames and collecting
 * selected fields from its output. Each service is invoked with an empty input, and only the text,
 * url, target, allowedACL and allowNotLoaded fields it returns are copied into a new record. A
 * service that fails is logged and skipped, so one bad name does not stop the rest.
 */
package wia.issprofiler.satelliteTools;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.Vector;

// -----( IS Java Code Template v1.2

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public final class implementers

{
	// ---( internal utility methods )---

	final static implementers _instance = new implementers();

	static implementers _newInstance() { return new implementers(); }

	static implementers _cast(Object o) { return (implementers)o; }

	// ---( server methods )---




	public static final void getDocumentList (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getDocumentList)>> ---
		// @sigtype java 3.5
		// [i] field:1:required serviceNames
		// [o] record:1:required InfoList
		// [o] field:0:required text
		// [o] field:0:required url
		// [o] field:0:required target
		// [o] field:0:required allowedACL
		// [o] field:0:required allowNotLoaded
		IDataCursor cursor = pipeline.getCursor();
		// Read before the try so the finally block can still destroy the cursor if an invocation
		// throws.
		String[] serviceNames = IDataUtil.getStringArray( cursor, "serviceNames" );
		
		try {        
		    if ( serviceNames != null && serviceNames.length > 0){
		        Vector<IData> vectInfoList = new Vector<IData>();
		        for (int i=0; i < serviceNames.length; i++) {
		            IData input = IDataFactory.create();
		            IData outputServiceInfo = IDataFactory.create();
		            try {
		                // Invoked with an empty pipeline, so the target service must not need
		                // inputs.
		                outputServiceInfo = Service.doInvoke(NSName.create(serviceNames[i]), input);
		                if(outputServiceInfo != null){
		                    IDataCursor outputServiceInfoCursor = outputServiceInfo.getCursor();
		                    IData infoListItemRecord = IDataFactory.create();
		                    IDataCursor infoListItemRecordCursor = infoListItemRecord.getCursor();
		                    String[] fields = new String[]{"text", "url","target","allowedACL","allowNotLoaded"};
		                    for(int j=0; j < fields.length; j++){
		                        // Only fields present in the output are copied, so a record may
		                        // lack some of the five keys.
		                        if (outputServiceInfoCursor.first(fields[j])){
		                            infoListItemRecordCursor.insertAfter(fields[j], outputServiceInfoCursor.getValue());
		                        }
		                    }
		                    infoListItemRecordCursor.destroy();
		                    vectInfoList.add(infoListItemRecord);
		                    outputServiceInfoCursor.destroy();
		
		                }
		            }catch(Exception e){
		                // Caught per service so the loop moves on to the next name.
		                ServerAPI.logError(e);
		            }
		        }
		        // With no successful outputs, InfoList is left unset rather than set to an empty
		        // array.
		        if (vectInfoList.size() > 0){
		            IDataUtil.put( cursor, "InfoList", vectInfoList.toArray(new IData[0]) );
		        }
		    }
		} finally {
		    cursor.destroy();
		}
		// --- <<IS-END>> ---

                
	}
}

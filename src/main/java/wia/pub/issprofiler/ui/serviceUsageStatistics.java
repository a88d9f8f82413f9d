/*
 * Converts an array of service usage records into display copies that keep PackageName and
 * ServiceName and format the LastRan Date with a caller-supplied mask. The result goes to
 * targetView only when the source array has entries. Any failure is rethrown as a ServiceException
 * carrying the error's message, or its class name when it has none.
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public final class serviceUsageStatistics

{
	// ---( internal utility methods )---

	final static serviceUsageStatistics _instance = new serviceUsageStatistics();

	static serviceUsageStatistics _newInstance() {
		return new serviceUsageStatistics();
	}

	static serviceUsageStatistics _cast(Object o) {
		return (serviceUsageStatistics) o;
	}

	// ---( server methods )---

	public static final void setAsReport(IData pipeline)
		throws ServiceException {
		// --- <<IS-START(setAsReport)>> ---
		IDataCursor      idcPipeline  = null;
		IData[]      ServiceDocuments = null;

		idcPipeline = pipeline.getCursor();
		ServiceDocuments = IDataUtil.getIDataArray(idcPipeline, "source");
		String dateFormatMask = IDataUtil.getString(idcPipeline, "dateFormatMask");

		try {

			// A null or empty source leaves targetView unset and never builds the formatter, so
			// the mask is not checked in that case.
			if ((ServiceDocuments != null) && (ServiceDocuments.length > 0)) {

				SimpleDateFormat sdfConversion;

				sdfConversion = new SimpleDateFormat(dateFormatMask);
				Vector v = new Vector(ServiceDocuments.length);

				for (int i = 0; i < ServiceDocuments.length; i++){
					IDataCursor idcCurrentDocument = ServiceDocuments[i].getCursor();

					IData tmpDoc = IDataFactory.create();
					IDataCursor idcTmpDoc = tmpDoc.getCursor();

					// PackageName
					idcTmpDoc.insertAfter("PackageName",
						IDataUtil.getString(idcCurrentDocument, "PackageName"));

					// ServiceName
					idcTmpDoc.insertAfter("ServiceName",
						IDataUtil.getString(idcCurrentDocument, "ServiceName"));

					// LastRan 
					if (idcCurrentDocument.first("LastRan")) {
						// A LastRan that is null or not a Date makes format or the cast throw. The
						// record is then still added, just without LastRan.
						try {
							idcTmpDoc.insertAfter("LastRan",
								sdfConversion.format((Date)idcCurrentDocument.getValue()));
						} catch (Throwable t) {
							//
							// values that are not valid dates are left out
							//
						}
					}

					idcTmpDoc.destroy();

					v.add(tmpDoc);

					idcCurrentDocument.destroy();
				}

				if (v.size() > 0) {
					IData[] ServiceDocumentsConverted = (IData[]) v.toArray(new IData[0]);
					// insertAfter adds a new targetView entry after the cursor rather than
					// replacing one already in the pipeline.
					idcPipeline.insertAfter("targetView",
						ServiceDocumentsConverted);
				}
			}
		} catch (Throwable th) {
			String message = getErrorMessage(th);

			throw new ServiceException(message);
		} finally {
			// The pipeline cursor is released on both the success and the error path.
			idcPipeline.destroy();
		}

		// --- <<IS-END>> ---

	}

	// --- <<IS-START-SHARED>> ---

	private static String getErrorMessage(Throwable th) {
		String message = th.getMessage();

		if (null == message) {
			message = th.getClass().getName();
		}

		return message;
	}

	// --- <<IS-END-SHARED>> ---
}

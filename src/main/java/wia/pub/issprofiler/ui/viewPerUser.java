/*
 * Builds the per-user report view from a raw profiler sample and writes the display-ready result
 * to "targetView". The grand totals are read first because their service and call counts are the
 * denominators for every usage percentage in the two sections that follow. In "AllUsers", each
 * service's share of all calls is shown with its sorted users. In "PerUser", each user's share of
 * all services is shown with a sorted service list. The counts are then echoed back as a
 * string-valued GrandTotals, and trimDouble renders each percentage compactly.
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.oblano.wm.is.profiler.ui.ServiceCommentsViewer;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * This Java class parses the raw data generated per user to generate new IData object and then
 * sends that object to the UI for displaying the data
 */
public final class viewPerUser {

  /** The static instance of the viewPerUser class */
  static final viewPerUser _instance = new viewPerUser();

  /**
   * Creates a new instance of the viewPerUser class
   * 
   * @return a newly created instance of the class
   */
  static viewPerUser _newInstance() {
    return new viewPerUser();
  }

  /**
   * Casts the specified object to the type viewPerUser. If the object is <code>null</code>, returns
   * <code>null</code>.
   * 
   * @param what the object to be cast
   * @return the cast object
   */
  static viewPerUser _cast(Object what) {
    return (viewPerUser) what;
  }

  /**
   * This method takes in an IData object as the input, and creates a new IData object that is made
   * up of relevant fields that are required to be displayed on the html page for PerUser view
   * 
   * @param pipeline An IData object
   * @throws ServiceException if the report view cannot be built
   */
  public static final void setAsReport(IData pipeline) throws ServiceException {

    IDataCursor pipelineCursor = pipeline.getCursor();
    IData source = IDataUtil.getIData(pipelineCursor, "source");
    String dateFormatMask = IDataUtil.getString(pipelineCursor, "dateFormatMask");
    Boolean isLoadFromXMLFile = (Boolean) IDataUtil.get(pipelineCursor, "isLoadFromXMLFile");

    // Created before the try so the finally block publishes it as targetView even on failure; with
    // no source it stays empty.
    IData target = IDataFactory.create();

    try {
      if (source != null) {

        // Get the desired sample date/time format
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatMask);

        IDataCursor sourceCursor = source.getCursor();
        IDataCursor targetCursor = target.getCursor();
        Long serviceCount = null;
        Long callCount = null;

        // GrandTotals is required, and its ServiceCount and CallCount Longs are needed later as
        // denominators; if any is missing, the build fails with a ServiceException.
        IDataCursor grandTotalsCursor = IDataUtil.getIData(sourceCursor, "GrandTotals").getCursor();
        serviceCount = (Long) IDataUtil.get(grandTotalsCursor, "ServiceCount");
        callCount = (Long) IDataUtil.get(grandTotalsCursor, "CallCount");
        grandTotalsCursor.destroy();

        // Header copying matches the per-service view: sample times must be Dates, and
        // MaxThreadCount defaults to 0.
        IDataUtil.put(targetCursor, "SampleKey", IDataUtil.getString(sourceCursor, "SampleKey"));
        IDataUtil.put(targetCursor, "ServerName", IDataUtil.getString(sourceCursor, "ServerName"));
        IDataUtil.put(targetCursor, "SampleBeginTime",
            dateFormat.format((Date) IDataUtil.get(sourceCursor, "SampleBeginTime")));
        IDataUtil.put(targetCursor, "SampleEndTime",
            dateFormat.format((Date) IDataUtil.get(sourceCursor, "SampleEndTime")));
        IDataUtil.put(targetCursor, "MaxThreadCount",
            "" + IDataUtil.getInt(sourceCursor, "MaxThreadCount", 0));

        // Links appear only when the viewer is allowed and isLoadFromXMLFile is explicitly false;
        // null counts as no.
        boolean hasCommentsViewer =
            ServiceCommentsViewer.isAllowed() && isLoadFromXMLFile != null
                && false == isLoadFromXMLFile.booleanValue();

        if (hasCommentsViewer)
          IDataUtil.put(targetCursor, "hasCommentsViewer",
              "true");

        // All Users
        {
          IData[] allUsers = IDataUtil.getIDataArray(sourceCursor, "AllUsers");

          if (allUsers != null) {

            IData[] perServiceArray = new IData[allUsers.length];
            for (int i = 0; i < allUsers.length; i++) {

              // Populate each service's usage data
              IDataCursor sCursor = allUsers[i].getCursor();
              String pkgName = IDataUtil.getString(sCursor, "PackageName");
              String serviceName = IDataUtil.getString(sCursor, "ServiceName");
              Long callCnt = (Long) IDataUtil.get(sCursor, "CallCount");
              String[] userNames = IDataUtil.getStringArray(sCursor, "UserNames");
              sCursor.destroy();

              IData perService = IDataFactory.create();
              IDataCursor perServiceCursor = perService.getCursor();

              IDataUtil.put(perServiceCursor, "PackageName", pkgName);
              IDataUtil.put(perServiceCursor, "ServiceName", serviceName);
              // This is the service's share of all sampled calls, e.g. 3 of 8 calls gives "37.5".
              IDataUtil.put(perServiceCursor, "UsagePercentage",
                  trimDouble((callCnt.doubleValue() / callCount.doubleValue()) * 100));

              if (hasCommentsViewer)
                IDataUtil.put(perServiceCursor, "CommentsViewerURL",
                    ServiceCommentsViewer.getURL(serviceName));

              if (userNames != null && userNames.length > 0) {
                // Names are sorted in place before being stored; a service without users gets
                // neither UserNames nor UserCount.
                Arrays.sort(userNames);
                IDataUtil.put(perServiceCursor, "UserNames", userNames);
                IDataUtil.put(perServiceCursor, "UserCount", Integer.toString(userNames.length));
              }

              perServiceCursor.destroy();
              perServiceArray[i] = perService;

            }
            IDataUtil.put(targetCursor, "AllUsers", perServiceArray);
          }
        }

        // Services used per user
        {
          IData[] perUser = IDataUtil.getIDataArray(sourceCursor, "PerUser");

          if (perUser != null) {
            IData[] perUserArray = new IData[perUser.length];
            for (int i = 0; i < perUser.length; i++) {
              IDataCursor perUserCursor = perUser[i].getCursor();
              String userName = IDataUtil.getString(perUserCursor, "UserName");
              String[] serviceNames = IDataUtil.getStringArray(perUserCursor, "ServiceNames");
              perUserCursor.destroy();

              IData user = IDataFactory.create();
              IDataCursor uCursor = user.getCursor();
              IDataUtil.put(uCursor, "UserName", userName);
              // This is the share of all sampled services this user called, e.g. 2 of 3 gives
              // "66.667". ServiceNames must be present, since its length is read without a null
              // check.
              IDataUtil.put(uCursor, "UsagePercentage",
                  trimDouble((serviceNames.length / serviceCount.doubleValue()) * 100));

              // The percentage above uses only the length, so sorting here changes just the
              // Services order, which becomes alphabetical.
              Arrays.sort(serviceNames);
              IData[] srvcList = new IData[serviceNames.length];
              for (int j = 0; j < serviceNames.length; j++) {
                srvcList[j] = IDataFactory.create();
                IDataCursor srvcListCursor = srvcList[j].getCursor();
                srvcListCursor.insertAfter("ServiceName", serviceNames[j]);
                if (hasCommentsViewer)
                  IDataUtil.put(srvcListCursor, "CommentsViewerURL",
                      ServiceCommentsViewer.getURL(serviceNames[j]));
                srvcListCursor.destroy();
              }
              IDataUtil.put(uCursor, "Services", srvcList);
              IDataUtil.put(uCursor, "ServiceCount", Integer.toString(srvcList.length));
              uCursor.destroy();
              perUserArray[i] = user;
            }
            IDataUtil.put(targetCursor, "PerUser", perUserArray);
          }
        }

        // Totals are rebuilt as strings from the two Longs read at the start; no other totals
        // fields are carried over.
        IData grandTotals = IDataFactory.create();
        IDataCursor totalsCursor = grandTotals.getCursor();
        IDataUtil.put(totalsCursor, "ServiceCount", serviceCount.toString());
        IDataUtil.put(totalsCursor, "CallCount", callCount.toString());
        totalsCursor.destroy();
        IDataUtil.put(targetCursor, "GrandTotals", grandTotals);

        sourceCursor.destroy();
        targetCursor.destroy();
      }
    } catch (Throwable e) {
      // A ServiceException raised inside is passed on unchanged; anything else, even an Error, is
      // wrapped with its message.
      if (e instanceof ServiceException)
        throw (ServiceException) e;
      throw new ServiceException(e.getMessage());
    } finally {
      IDataUtil.put(pipelineCursor, "targetView", target);
      pipelineCursor.destroy();
    }
  }

  private static String trimDouble(Double value) {
    return trimDouble(value.doubleValue());
  }

  /**
   * Rounds to three decimals, then drops a trailing ".0" or otherwise any trailing zero
   * characters, so 50.0 gives "50" and 66.66666 gives "66.667".
   */
  private static String trimDouble(double value) {
    double newValue = Math.round(value * 1000) / 1000.0;
    String string = new Double(newValue).toString();
    if (string.endsWith(".0"))
      string = string.substring(0, string.length() - 2);
    else {
      while (string.endsWith("0"))
        string = string.substring(0, string.length() - 1);
    }
    return string;
  }
}

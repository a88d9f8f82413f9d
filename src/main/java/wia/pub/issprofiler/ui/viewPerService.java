/*
 * Turns one raw per-service profiler sample from the pipeline into display-ready strings for a
 * report page. setAsReport reads "source", the alert thresholds and a date mask. It copies the
 * sample header, then converts the grand totals and each service accumulator into formatted times
 * and counts. The result is stored under "targetView" by a finally block, so it is stored even
 * when the build fails part way. Per-service users are encoded as indexes into the sorted
 * grand-total user list, so the totals must be sorted before the accumulator loop runs, and
 * refreshTimeFormat separately normalises a single "timeValue" string in place.
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Debug;
import com.oblano.amabr.util.Time;
import com.oblano.amabr.util.TimeFormat;
import com.oblano.wm.is.profiler.ui.ServiceCommentsViewer;
import com.oblano.wm.is.profiler.ui.ValueHelper;
import com.oblano.wm.is.util.ServiceInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.regexp.RE;

/**
 * This Java class parses the raw data generated per service to generate new IData object and then
 * sends that object to the UI for displaying the data
 */
public final class viewPerService {

  /** The static instance of the viewPerService class */
  static final viewPerService _instance = new viewPerService();

  /**
   * Creates a new instance of the viewPerService class
   * 
   * @return a newly created instance of the class
   */
  static viewPerService _newInstance() {
    return new viewPerService();
  }

  /**
   * Casts the specified object to the type viewPerService. If the object is <code>null</code>,
   * returns <code>null</code>.
   * 
   * @param what the object to be cast
   * @return the cast object
   */
  static viewPerService _cast(Object what) {
    return (viewPerService) what;
  }

  /**
   * Parses the pipeline's "timeValue" with TimeFormat and writes the trimmed rendering back under
   * the same key. A missing or blank value is left as it is, and a parse failure becomes a
   * ServiceException carrying the original message.
   */
  public static final void refreshTimeFormat(IData pipeline) throws ServiceException {
    IDataCursor pipelineCursor = pipeline.getCursor();
    String timeIn = IDataUtil.getString(pipelineCursor, "timeValue");

    try {
      if (timeIn != null && timeIn.trim().length() > 0) {
        TimeFormat tf = new TimeFormat();
        Time time = tf.parse(timeIn);
        IDataUtil.put(pipelineCursor, "timeValue", ValueHelper.getTrimmedTime(time));
      }
    } catch (Exception e) {
      throw new ServiceException(e.getMessage());
    } finally {
      pipelineCursor.destroy();
    }
  }

  /**
   * This method takes in an IData object as the input, and creates a new IData object that is made
   * up of relevant fields that are required to be displayed on the html page
   * 
   * @param pipeline An IData object
   * @throws ServiceException if the report view cannot be built
   */
  public static final void setAsReport(IData pipeline) throws ServiceException {

    // The pipeline supplies source (the raw sample), dateFormatMask for SimpleDateFormat, and
    // isLoadFromXMLFile, which only affects whether comments viewer links are produced.
    IDataCursor pipelineCursor = pipeline.getCursor();
    IData source = IDataUtil.getIData(pipelineCursor, "source");
    String dateFormatMask = IDataUtil.getString(pipelineCursor, "dateFormatMask");
    Boolean isLoadFromXMLFile = (Boolean) IDataUtil.get(pipelineCursor, "isLoadFromXMLFile");

    // Created before the try so the finally block can publish it as targetView whatever happens;
    // when source is null it stays empty.
    IData target = IDataFactory.create();

    try {
      if (source != null) {

        // These defaults apply when AlertThresholds omits a key: red at 100% of calls failing,
        // amber at 90%. AlertThresholds itself must be present, because its cursor is taken
        // without a null check. The stored values are Integer percentages turned into fractions,
        // e.g. 75 gives 0.75.
        float redPercentage = 1.0f;
        float amberPercentage = 0.9f;
        RE[] excludePatterns = null;

        // Get the alert thresholds from the pipeline
        IDataCursor prefCursor = IDataUtil.getIData(pipelineCursor, "AlertThresholds").getCursor();
        if (prefCursor.first("redPercentage"))
          redPercentage = ((Integer) prefCursor.getValue()).intValue() / 100f;
        if (prefCursor.first("amberPercentage"))
          amberPercentage = ((Integer) prefCursor.getValue()).intValue() / 100f;
        if (prefCursor.first("serviceExclusionPatterns")) {
          // serviceExclusionPatterns must be a String array; a null or empty one leaves
          // excludePatterns null, so no service is excluded.
          String[] regExes = (String[]) prefCursor.getValue();
          if (null != regExes && regExes.length > 0) {
            // Each pattern compiles on its own. One that fails to compile leaves a null slot,
            // which the matching loop skips, so a bad expression disables only itself.
            excludePatterns = new RE[regExes.length];
            for (int i = 0; i < regExes.length; i++) {
              try {
                excludePatterns[i] = new RE(regExes[i]);
              } catch (Throwable t) {
                excludePatterns[i] = null;
              }
            }
          }
        }
        prefCursor.destroy();

        // Get the desired sample date/time format
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatMask);

        IDataCursor targetCursor = target.getCursor();
        // Establish the per service accumulators
        IDataCursor sourceCursor = source.getCursor();

        // Header fields are copied as strings. The two sample times must be Dates and are
        // formatted with the caller's mask, and MaxThreadCount falls back to 0 when absent.
        IDataUtil.put(targetCursor, "SampleKey", IDataUtil.getString(sourceCursor, "SampleKey"));
        IDataUtil.put(targetCursor, "ServerName", IDataUtil.getString(sourceCursor, "ServerName"));
        IDataUtil.put(targetCursor, "SampleBeginTime",
            dateFormat.format((Date) IDataUtil.get(sourceCursor, "SampleBeginTime")));
        IDataUtil.put(targetCursor, "SampleEndTime",
            dateFormat.format((Date) IDataUtil.get(sourceCursor, "SampleEndTime")));
        IDataUtil.put(targetCursor, "MaxThreadCount",
            "" + IDataUtil.getInt(sourceCursor, "MaxThreadCount", 0));

        // Without accumulators the target keeps only the header, and GrandTotals is not copied
        // either.
        IData[] serviceAccumulators = IDataUtil.getIDataArray(sourceCursor, "ServiceAccumulators");

        if (serviceAccumulators != null) {

          IData grandTotalsSource = IDataUtil.getIData(sourceCursor, "GrandTotals");
          IData grandTotalsTarget = null;
          String[] userNames = null;

          if (grandTotalsSource != null) {
            grandTotalsTarget = IDataFactory.create();
            IDataCursor grandTotalsTargetCursor = grandTotalsTarget.getCursor();
            IDataCursor grandTotalsSourceCursor = grandTotalsSource.getCursor();
            // CPU values arrive in nanoseconds and are rounded to whole milliseconds before
            // wrapping in Time, e.g. 2,499,999 ns gives 2 ms and 2,500,000 ns gives 3 ms; elapsed
            // values are already milliseconds.
            Time ownElapsedMillis = new Time(
                ((Long) IDataUtil.get(grandTotalsSourceCursor, "OwnElapsedMillis")).longValue());
            Time ownCPUNanos = new Time(
                Math.round(((Long) IDataUtil.get(grandTotalsSourceCursor, "OwnCPUNanos"))
                    .longValue() / 1000000d));
            Time withChildrenElapsedMillis = new Time(
                ((Long) IDataUtil.get(grandTotalsSourceCursor, "WithChildrenElapsedMillis"))
                    .longValue());
            Time withChildrenCPUNanos = new Time(
                Math.round(((Long) IDataUtil.get(grandTotalsSourceCursor, "WithChildrenCPUNanos"))
                    .longValue() / 1000000d));

            // Each totals field read here must be present as a Long; a missing one makes the build
            // fail with a ServiceException.
            IDataUtil.put(grandTotalsTargetCursor, "ServiceCount",
                ((Long) IDataUtil.get(grandTotalsSourceCursor, "ServiceCount")).toString());
            IDataUtil.put(grandTotalsTargetCursor, "UserCount",
                ((Long) IDataUtil.get(grandTotalsSourceCursor, "UserCount")).toString());
            IDataUtil.put(grandTotalsTargetCursor, "CallCount",
                ((Long) IDataUtil.get(grandTotalsSourceCursor, "CallCount")).toString());
            IDataUtil.put(grandTotalsTargetCursor, "ExceptionCount",
                ((Long) IDataUtil.get(grandTotalsSourceCursor, "ExceptionCount")).toString());
            IDataUtil.put(grandTotalsTargetCursor, "OwnElapsedTime",
                ValueHelper.getTrimmedTime(ownElapsedMillis));
            IDataUtil.put(grandTotalsTargetCursor, "OwnSpentTime",
                ValueHelper.getTrimmedTime(ownCPUNanos));
            IDataUtil.put(grandTotalsTargetCursor, "WithChildrenElapsedTime",
                ValueHelper.getTrimmedTime(withChildrenElapsedMillis));
            IDataUtil.put(grandTotalsTargetCursor, "WithChildrenSpentTime",
                ValueHelper.getTrimmedTime(withChildrenCPUNanos));
            userNames = IDataUtil.getStringArray(grandTotalsSourceCursor, "UserNames");
            if (null != userNames && userNames.length > 0) {
              // Sorting in place matters because the same sorted array is stored as UserNames and
              // is later searched by Arrays.binarySearch, which needs sorted input. For [bob, ann]
              // the JavaScript literal comes out as ["ann","bob"].
              Arrays.sort(userNames);
              StringBuffer buf = new StringBuffer("[");
              for (int i = 0; i < userNames.length - 1; i++)
                buf.append('"').append(userNames[i]).append('"').append(',');
              buf.append('"').append(userNames[userNames.length - 1]).append('"').append (']');
              IDataUtil.put(grandTotalsTargetCursor, "UserNames", userNames);
              IDataUtil.put(grandTotalsTargetCursor, "js_users_array", buf.toString());
            }
            grandTotalsSourceCursor.destroy();
            grandTotalsTargetCursor.destroy();
          }

          // An empty array keeps the later binarySearch calls valid when the totals are missing or
          // list no users; each lookup then yields -1.
          if (null == userNames)
            userNames = new String[0];
          IData[] serviceAccumulatorsTarget = new IData[serviceAccumulators.length];

          // Comments viewer links are offered only when the viewer is allowed and the sample was
          // explicitly not loaded from an XML file; a null isLoadFromXMLFile counts as no.
          boolean hasCommentsViewer =
              ServiceCommentsViewer.isAllowed() && isLoadFromXMLFile != null
                  && false == isLoadFromXMLFile.booleanValue();

          if (hasCommentsViewer)
            IDataUtil.put(targetCursor, "hasCommentsViewer",
                "true");

          // Each source accumulator maps to the target entry at the same index, so the display
          // order follows the source order.
          for (int i = 0; i < serviceAccumulators.length; i++) {
            boolean isUnlicensed = false;

            IDataCursor serviceAccumulatorSourceCursor = serviceAccumulators[i].getCursor();
            String pkg = IDataUtil.getString(serviceAccumulatorSourceCursor, "PackageName");
            String svc = IDataUtil.getString(serviceAccumulatorSourceCursor, "ServiceName");
            String type = IDataUtil.getString(serviceAccumulatorSourceCursor, "ServiceType");
            Long callCount = (Long) IDataUtil.get(serviceAccumulatorSourceCursor, "CallCount");
            Long exceptionCount =
                (Long) IDataUtil.get(serviceAccumulatorSourceCursor, "ExceptionCount");
            Time ownElapsedMillis = new Time(
                ((Long) IDataUtil.get(serviceAccumulatorSourceCursor, "OwnElapsedMillis"))
                    .longValue());
            Time ownCPUNanos = new Time(
                Math.round(
                    ((Long) IDataUtil.get(serviceAccumulatorSourceCursor, "OwnCPUNanos"))
                        .longValue() / 1000000d));
            Time withChildrenElapsedMillis = new Time(
                ((Long) IDataUtil.get(serviceAccumulatorSourceCursor, "WithChildrenElapsedMillis"))
                    .longValue());
            Time withChildrenCPUNanos = new Time(
                Math.round(
                    ((Long) IDataUtil.get(serviceAccumulatorSourceCursor, "WithChildrenCPUNanos"))
                        .longValue() / 1000000d));
            Time withChildrenElapsedMillisMin =
                new Time(((Long) IDataUtil.get(serviceAccumulatorSourceCursor,
                    "WithChildrenElapsedMillisMin")).longValue());
            Time withChildrenElapsedMillisMax =
                new Time(((Long) IDataUtil.get(serviceAccumulatorSourceCursor,
                    "WithChildrenElapsedMillisMax")).longValue());
            Time withChildrenCPUNanosMin = new Time(
                Math.round(
                    ((Long) IDataUtil.get(serviceAccumulatorSourceCursor,
                        "WithChildrenCPUNanosMin")).longValue() / 1000000d));
            Time withChildrenCPUNanosMax = new Time(
                Math.round(
                    ((Long) IDataUtil.get(serviceAccumulatorSourceCursor,
                        "WithChildrenCPUNanosMax")).longValue() / 1000000d));
            // UserNames and IsUnlicensed may be absent, but every count and time field read above
            // must be a Long.
            String[] userNameArray =
                IDataUtil.getStringArray(serviceAccumulatorSourceCursor, "UserNames");
            Boolean isUnlicensedObj =
                (Boolean) IDataUtil.get(serviceAccumulatorSourceCursor, "IsUnlicensed");
            if (null != isUnlicensedObj)
              isUnlicensed = isUnlicensedObj.booleanValue();
            // The cursor is released once all fields are read; the rest of the iteration works
            // only with the values read above.
            serviceAccumulatorSourceCursor.destroy();

            // When rounded CPU time exceeds elapsed time, elapsed is raised to the CPU value so
            // the page never shows more CPU than wall time. For example, own CPU 12 ms against 10
            // ms elapsed logs a 2 ms difference and reports 12 ms for both.
            if (ownCPUNanos.compareTo(ownElapsedMillis) > 0) {
              Debug.log(6, "ISSPROF.ViewPerService",
                  "Own CPU time is larger than Elapsed by "
                      + (ownCPUNanos.getAsMilliseconds() - ownElapsedMillis.getAsMilliseconds())
                      + " millisecond(s).");
              ownElapsedMillis.set(ownCPUNanos.getAsMilliseconds());
            }
            // The same clamp is applied to the with-children pair; the min and max values are not
            // adjusted.
            if (withChildrenCPUNanos.compareTo(withChildrenElapsedMillis) > 0) {
              Debug.log(
                  6,
                  "ISSPROF.ViewPerServic]",
                  "WithChildren CPU time is larger than Elapsed by "
                      + (withChildrenCPUNanos.getAsMilliseconds() - withChildrenElapsedMillis
                          .getAsMilliseconds()) + " millisecond(s).");
              withChildrenElapsedMillis.set(withChildrenCPUNanos.getAsMilliseconds());
            }
            // Alerts are considered only for services with at least one exception.
            String alert = null;
            if (exceptionCount.longValue() > 0) {
              boolean eligible = true;
              // A service whose name matches any exclusion pattern never gets an alert. An error
              // thrown while matching is swallowed and leaves eligible as it stood.
              if (null != excludePatterns) {
                try {
                  for (int j = 0; j < excludePatterns.length; j++) {
                    if (null != excludePatterns[j] && excludePatterns[j].match(svc)) {
                      eligible = false;
                      break;
                    }
                  }
                } catch (Throwable t) {
                }
              }
              if (eligible) {
                // The float cast gives a fractional ratio, e.g. 9 exceptions in 10 calls gives
                // 0.9, amber with the defaults, and 10 in 10 gives red. A zero call count with
                // exceptions gives Infinity and so red.
                float percentage = (float) exceptionCount.longValue() / callCount.longValue();
                if (percentage >= redPercentage)
                  alert = "red";
                else if (percentage >= amberPercentage)
                  alert = "amber";
              }
            }

            // The licence flag overrides any stored type. A missing type is looked up from the
            // service name, and a failed lookup is shown as "warning".
            if (isUnlicensed)
              type = "unlicensed";
            else if (null == type) {
              try {
                type = ServiceInfo.getServiceType(svc);
              } catch (Exception e) {
                type = "warning";
              }
            }

            // All target values are strings, counts and times included, ready for the page to
            // print.
            IData serviceAccumulatorTarget = IDataFactory.create();
            IDataCursor serviceAccumulatorTargetCursor = serviceAccumulatorTarget.getCursor();

            IDataUtil.put(serviceAccumulatorTargetCursor, "PackageName", pkg);
            IDataUtil.put(serviceAccumulatorTargetCursor, "ServiceName", svc);
            IDataUtil.put(serviceAccumulatorTargetCursor, "ServiceType", type);
            IDataUtil.put(serviceAccumulatorTargetCursor, "CallCount", callCount.toString());
            IDataUtil.put(serviceAccumulatorTargetCursor, "ExceptionCount",
                exceptionCount.toString());
            IDataUtil.put(serviceAccumulatorTargetCursor, "OwnElapsedTime",
                ValueHelper.getTrimmedTime(ownElapsedMillis));
            IDataUtil.put(serviceAccumulatorTargetCursor, "OwnSpentTime",
                ValueHelper.getTrimmedTime(ownCPUNanos));
            IDataUtil.put(serviceAccumulatorTargetCursor, "WithChildrenElapsedTime",
                ValueHelper.getTrimmedTime(withChildrenElapsedMillis));
            IDataUtil.put(serviceAccumulatorTargetCursor, "WithChildrenSpentTime",
                ValueHelper.getTrimmedTime(withChildrenCPUNanos));
            IDataUtil.put(serviceAccumulatorTargetCursor, "WithChildrenElapsedTimeMin",
                ValueHelper.getTrimmedTime(withChildrenElapsedMillisMin));
            IDataUtil.put(serviceAccumulatorTargetCursor, "WithChildrenElapsedTimeMax",
                ValueHelper.getTrimmedTime(withChildrenElapsedMillisMax));
            IDataUtil.put(serviceAccumulatorTargetCursor, "WithChildrenSpentTimeMin",
                ValueHelper.getTrimmedTime(withChildrenCPUNanosMin));
            IDataUtil.put(serviceAccumulatorTargetCursor, "WithChildrenSpentTimeMax",
                ValueHelper.getTrimmedTime(withChildrenCPUNanosMax));
            // Each user becomes its index in the sorted grand-total names. For example, totals
            // [ann, bob, cy] and service users [cy, ann] give "[2,0]". A name absent from the
            // totals, or any name when the totals list none, yields a negative insertion point
            // from binarySearch.
            if (userNameArray != null && userNameArray.length > 0) {
              StringBuffer buf = new StringBuffer("[");
              for (int j = 0; j < userNameArray.length - 1; j++)
                buf.append(Arrays.binarySearch(userNames, userNameArray[j])).append(',');
              buf.append(Arrays.binarySearch(userNames, userNameArray[userNameArray.length - 1])).append(']');
              // UsersCount is the length of this service's own user list, not of the totals list.
              IDataUtil.put(serviceAccumulatorTargetCursor, "UserNames", userNameArray);
              IDataUtil.put(serviceAccumulatorTargetCursor, "UsersCount",
                  String.valueOf(userNameArray.length));
              IDataUtil.put(serviceAccumulatorTargetCursor, "js_users_array", buf.toString());
            }
            if (null != alert)
              IDataUtil.put(serviceAccumulatorTargetCursor, "TriggeredAlert", alert);
            // Unlicensed services get the literal "void" instead of a viewer URL.
            if (hasCommentsViewer)
              IDataUtil.put(serviceAccumulatorTargetCursor, "CommentsViewerURL", isUnlicensed ? "void"
                  : ServiceCommentsViewer.getURL(svc));
            serviceAccumulatorTargetCursor.destroy();
            serviceAccumulatorsTarget[i] = serviceAccumulatorTarget;
          }
          IDataUtil.put(targetCursor, "ServiceAccumulators", serviceAccumulatorsTarget);
          // grandTotalsTarget is null when the source had no totals, so it is attached only in the
          // other case.
          if (grandTotalsSource != null)
            IDataUtil.put(targetCursor, "GrandTotals", grandTotalsTarget);
        }

        sourceCursor.destroy();
        targetCursor.destroy();
      }
    } catch (Exception e) {
      // Any failure, including a missing field or an unformattable date, is rethrown as a
      // ServiceException with only the original message. The partly filled target is still
      // published by the finally block.
      throw new ServiceException(e.getMessage());
    } finally {
      IDataUtil.put(pipelineCursor, "targetView", target);
      pipelineCursor.destroy();
    }
  }
}

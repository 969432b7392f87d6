/*
 * Stand-in for the host platform's date field editor: the earliest and latest dates it offers.
 */
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateEdit extends FieldEdit {
    private Date minDate;
    private Date maxDate;

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    @Override
    public String describe() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String range = (minDate == null ? "" : "min=" + format.format(minDate))
                + (minDate != null && maxDate != null ? " " : "") + (maxDate == null ? "" : "max=" + format.format(maxDate));
        String field = super.describe();
        return range.isEmpty() ? field : field == null ? range : field + " " + range;
    }
}

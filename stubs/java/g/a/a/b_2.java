// Stand-in for an outside date library, named as the code names it: d() is today's date, whose
// a() gives it as a java.util.Date.
package g.a.a;

import java.util.Date;

public class b_2 {
    private final Date date;

    private b_2(Date date) {
        this.date = date;
    }

    public static b_2 d() {
        return new b_2(new Date());
    }

    public Date a() {
        return date;
    }
}

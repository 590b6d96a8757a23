// Stand-in for the application framework's licence-file library (com.adventnet.tools.prevalent, not served by any
// registry): one user of a verified licence. No licence is verified in this build (see Validation), so DataClass
// hands out none.
package com.adventnet.tools.prevalent;

public class User {

    private final String name;
    private final String numberOfDays;

    User(String name, String numberOfDays) {
        this.name = name;
        this.numberOfDays = numberOfDays;
    }

    public String getName() {
        return name;
    }

    /** The evaluation length in days that the licence grants this user. */
    public String getNumberOfDays() {
        return numberOfDays;
    }
}

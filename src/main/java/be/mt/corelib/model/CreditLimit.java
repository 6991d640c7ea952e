/*
 * Jackson-mapped credit plan: a plan name and a list of PlanInstance limit components.
 */
package be.mt.corelib.model;

import java.util.List;

public class CreditLimit extends JacksonModel {
    public String plan;
    public List<PlanInstance> limits;

    public static class PlanInstance extends JacksonModel {
        /**
         * Numeric fields default to -1, so a key absent from the JSON stays distinct from a zero
         * that was sent.
         */
        public int plan_instance_id = -1;
        public String component_type;
        public String component_reset_interval;
        public String component_calendar_interval_value;
        public int component_countable_value = -1;
        public float component_money_value = -1;
        public String component_destination_group;
        public String component_timeinterval_value;
        public String component_datetime_value;
        /**
         * Boxed Boolean: null when the key is missing, where a primitive would read false.
         */
        public Boolean component_per_call = null;
        public int countable_value = -1;
        public float money_value = -1;
        public String timeinterval_value;
        public String datetime_value;
    }
}

/*
 * Stand-in for the HR base platform's flex panel metadata with its builder: a key and a name.
 */
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.FlexPanelAp;

public class HRFlexPanelAp extends FlexPanelAp {

    public static class Builder {
        private final HRFlexPanelAp panel = new HRFlexPanelAp();

        public Builder(String key) {
            panel.setKey(key);
        }

        public Builder setName(String name) {
            panel.setName(new LocaleString(name));
            return this;
        }

        public FlexPanelAp build() {
            return panel;
        }
    }
}

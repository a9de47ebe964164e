// Stand-in for the host platform: the design-time description of a decimal (quantity, price or amount) field.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

public class DecimalField extends Field<BigDecimal> {
}

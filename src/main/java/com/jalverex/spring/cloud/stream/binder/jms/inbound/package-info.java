/**
 * Makes the inbound package's types non-null by default under JSpecify.
 */
@NullMarked
package com.jalverex.spring.cloud.stream.binder.jms.inbound;

import org.jspecify.annotations.NullMarked;

/**
 * Makes types in this package non-null by default under JSpecify.
 */
@NullMarked
package com.jalverex.spring.cloud.stream.binder.jms.util;

import org.jspecify.annotations.NullMarked;

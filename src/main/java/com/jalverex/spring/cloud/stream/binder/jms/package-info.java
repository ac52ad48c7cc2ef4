/**
 * Makes types in the binder's root package non-null by default under JSpecify.
 */
@NullMarked
package com.jalverex.spring.cloud.stream.binder.jms;

import org.jspecify.annotations.NullMarked;

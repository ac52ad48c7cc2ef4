/**
 * Makes types in the config package non-null by default under JSpecify.
 */
@NullMarked
package com.jalverex.spring.cloud.stream.binder.jms.config;

import org.jspecify.annotations.NullMarked;

/**
 * Makes the headers package's types non-null by default under JSpecify.
 */
@NullMarked
package com.jalverex.spring.cloud.stream.binder.jms.headers;

import org.jspecify.annotations.NullMarked;

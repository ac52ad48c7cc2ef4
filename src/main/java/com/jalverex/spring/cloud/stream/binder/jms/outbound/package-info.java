@NullMarked
package com.jalverex.spring.cloud.stream.binder.jms.outbound;

import org.jspecify.annotations.NullMarked;

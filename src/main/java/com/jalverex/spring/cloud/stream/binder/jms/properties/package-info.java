@NullMarked
package com.jalverex.spring.cloud.stream.binder.jms.properties;

import org.jspecify.annotations.NullMarked;

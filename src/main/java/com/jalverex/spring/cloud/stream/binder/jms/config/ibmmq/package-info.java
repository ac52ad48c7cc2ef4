@NullMarked
package com.jalverex.spring.cloud.stream.binder.jms.config.ibmmq;

import org.jspecify.annotations.NullMarked;

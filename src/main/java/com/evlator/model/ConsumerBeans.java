/*
 * Starts or shuts down a group of broker consumers together, calling each one in list order.
 */
package com.evlator.model;

import com.aliyun.openservices.ons.api.bean.ConsumerBean;

import java.util.List;

public class ConsumerBeans {

    private List<ConsumerBean> consumerBeanList;

    public ConsumerBeans(final List<ConsumerBean> consumerBeanList) {
        this.consumerBeanList = consumerBeanList;
    }


    public void start() {
        // A null or empty list makes start a no-op instead of failing.
        if (consumerBeanList == null || consumerBeanList.size() == 0) {
            return;
        }

        consumerBeanList.forEach(ConsumerBean::start);
    }


    public void shutdown() {
        if (consumerBeanList == null || consumerBeanList.size() == 0) {
            return;
        }

        consumerBeanList.forEach(ConsumerBean::shutdown);
    }
}
